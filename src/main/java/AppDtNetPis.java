/**
 * The start of the download tool: this tool's own type and id, the target device that it watches
 * and downloads to, and the NetProcess that does the network work.
 */
public class AppDtNetPis {
    
    int		DevType = 1;
    int		DevId   = 1;
    Device	TargetDev;
    NetProcess	NetProcess;
    
    public AppDtNetPis() {
        
        TargetDev = new Device( 2, 1 );
        NetProcess = new NetProcess( this );
    }
    
    public static void main( String[] args ) {
        
        AppDtNetPis app = new AppDtNetPis();
        new FrameMain( app );
    }
}
