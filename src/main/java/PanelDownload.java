/*
 * Builds a one-column form that drives the shared NetProcess and shows the target Device. Button
 * and spinner handlers call NetProcess or replace App.TargetDev, write one message into the bottom
 * status line, then call Refresh. A 500 ms Swing timer also calls Refresh, so the labels follow
 * status packets and download progress without user action.
 */
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;

/**
 * The user's way to NetProcess: Connect, the target device, the file to download and the
 * progress of the job. A timer refreshes the device and the progress; messages go into the
 * status line.
 */
public class PanelDownload extends JPanel {
    
    AppDtNetPis	App;
    JLabel	LabelLocalIp   = new JLabel( "-" );
    JLabel	LabelConnected = new JLabel( "not connected" );
    /**
     * Both spinners are bounded 0 to 255 and hold Integer values, which SetTarget relies on when
     * it casts getValue().
     */
    JSpinner	SpinnerType    = new JSpinner( new SpinnerNumberModel( 2, 0, 255, 1 ) );
    JSpinner	SpinnerId      = new JSpinner( new SpinnerNumberModel( 1, 0, 255, 1 ) );
    JLabel	LabelState     = new JLabel();
    JLabel	LabelIp        = new JLabel();
    JLabel	LabelVersion   = new JLabel();
    JTextField	TextFile       = new JTextField( 24 );
    JCheckBox	CheckMultiple  = new JCheckBox( "Multiple" );
    JLabel	LabelProgress  = new JLabel( "-" );
    JLabel	LabelStatus    = new JLabel( " " );
    
    public PanelDownload( AppDtNetPis app ) {
        
        App = app;
        // The spinners are set before their change listeners are added, so building the panel does
        // not call SetTarget and keeps the Device that AppDtNetPis created.
        SpinnerType.setValue( App.TargetDev.GetType() );
        SpinnerId.setValue( App.TargetDev.GetId() );
        
        JButton btn_connect  = new JButton( "Connect" );
        JButton btn_browse   = new JButton( "Browse" );
        JButton btn_download = new JButton( "Download" );
        JButton btn_ding     = new JButton( "Download Ding" );
        
        // Zero rows with one column lets GridLayout take any number of AddRow panels, each given
        // the same height.
        this.setLayout( new GridLayout( 0, 1 ) );
        AddRow( new JLabel( "Local IP:" ), LabelLocalIp, btn_connect, LabelConnected );
        AddRow( new JLabel( "Target type:" ), SpinnerType, new JLabel( "id:" ), SpinnerId );
        AddRow( new JLabel( "State:" ), LabelState, new JLabel( "IP:" ), LabelIp,
                new JLabel( "Version:" ), LabelVersion );
        AddRow( new JLabel( "File:" ), TextFile, btn_browse );
        AddRow( CheckMultiple, btn_download, btn_ding );
        AddRow( new JLabel( "Progress:" ), LabelProgress );
        AddRow( LabelStatus );
        
        btn_connect.addActionListener( e -> Connect() );
        btn_browse.addActionListener( e -> Browse() );
        btn_download.addActionListener( e -> Download( false ) );
        btn_ding.addActionListener( e -> Download( true ) );
        SpinnerType.addChangeListener( e -> SetTarget() );
        SpinnerId.addChangeListener( e -> SetTarget() );
        
        new Timer( 500, e -> Refresh() ).start();
        // Called once now so the labels are filled before the first timer tick.
        Refresh();
    }
    
    void AddRow( JComponent... items ) {
        
        JPanel row = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        for( JComponent c : items ) {
            row.add( c );
        }
        this.add( row );
    }
    
    void Connect() {
        
        NetProcess net = App.NetProcess;
        // isConnected is checked first, so a second press does not call Connect again; the failure
        // text reads a false result as the ports being taken.
        if( net.isConnected() || net.Connect() ) {
            LabelStatus.setText( "Connected" );
        }
        else {
            LabelStatus.setText( "Connect failed: the tool's ports are in use" );
        }
        Refresh();
    }
    
    void SetTarget() {
        
        // A new Device replaces the old one, so state, IP and version go back to Offline and zeros
        // until a status packet for the new type and id arrives.
        App.TargetDev = new Device( (Integer)SpinnerType.getValue(), (Integer)SpinnerId.getValue() );
        Refresh();
    }
    
    void Browse() {
        
        JFileChooser chooser = new JFileChooser( TextFile.getText() );
        if( chooser.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION ) {
            TextFile.setText( chooser.getSelectedFile().getPath() );
        }
    }
    
    /**
     * The ding flag picks DownloadDingStart, which ignores the Multiple box. A false start result
     * is shown as a job still running, and a true result whose job did not start is shown as a
     * file that could not be opened.
     */
    void Download( boolean ding ) {
        
        NetProcess net = App.NetProcess;
        File f = new File( TextFile.getText() );
        if( !net.isConnected() ) {
            LabelStatus.setText( "Not connected yet: press Connect first" );
        }
        else if( !( ding ? net.DownloadDingStart( f ) : net.DownloadStart( f, CheckMultiple.isSelected() ) ) ) {
            LabelStatus.setText( "A download job is running" );
        }
        else if( !net.DownloadGetStarted() ) {
            LabelStatus.setText( "Cannot open " + f );
        }
        else {
            LabelStatus.setText( "Download started: " + f );
        }
        Refresh();
    }
    
    void Refresh() {
        
        NetProcess net = App.NetProcess;
        Device dev = App.TargetDev;
        LabelState.setText( dev.GetState() );
        LabelIp.setText( DotStr( dev.GetIp4() ) );
        LabelVersion.setText( DotStr( dev.GetVersion() ) );
        // When not connected, the local IP, connection and progress labels keep their last text;
        // only the device labels change.
        if( net.isConnected() ) {
            LabelLocalIp.setText( net.getLocalIpStr() );
            LabelConnected.setText( "connected" );
            LabelProgress.setText( net.DownloadGetContentType() + "  " + net.DownloadGetBlockNum()
                                   + " / " + net.DownloadGetBlocks()
                                   + ( net.DownloadGetStarted() ? "  started" : "  stopped" ) );
        }
    }
    
    /**
     * Expects at least four bytes, as the Device arrays have; each is printed unsigned, so a byte
     * of -56 shows as 200.
     */
    static String DotStr( byte[] b ) {
        
        return Byte.toUnsignedInt( b[0] ) + "." + Byte.toUnsignedInt( b[1] ) + "."
               + Byte.toUnsignedInt( b[2] ) + "." + Byte.toUnsignedInt( b[3] );
    }
}
