/*
 * Builds the program's one fixed-size 500×600 window at screen position (200, 160), puts a
 * PanelDownload along its top edge and ends the process when it is closed.
 */
import java.awt.BorderLayout;

import javax.swing.JFrame;

public class FrameMain extends JFrame {
    
    AppDtNetPis		App;
    PanelDownload	PanelDownload;
    
    public FrameMain( AppDtNetPis app ) {
        
        App = app;
        // The panel is given the same AppDtNetPis instance that was passed to this frame.
        PanelDownload = new PanelDownload( App );
        
        this.setBounds(200, 160,  500, 600);
        this.setLayout( new BorderLayout(12, 8) );
        this.setTitle( "Download Tool for NetPis V1.6 150831" );
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.setResizable( false );     // 禁止改变界面大小
        this.add( PanelDownload, BorderLayout.NORTH  );
        this.setVisible( true );
    }
    
}
