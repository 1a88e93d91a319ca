/*
 * Starts one simulated NetPis device process of type 8 and id 3 for the whole class and connects
 * the shared app. Each test runs a download job, then compares the bytes the device wrote under
 * Out and the lines it printed into Log with what the job should produce. Each test waits for its
 * job to end, so the next one starts with none running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the download jobs against the device stand-in, started in its namespace by its script. */
public class DownloadTest {
    
    @ClassRule
    public static TemporaryFolder Tmp = new TemporaryFolder();
    static Process StandIn;
    static File Out;
    static File Log;
    static AppDtNetPis App;
    
    @BeforeClass
    public static void StartStandIn() throws Exception {
        
        // Set before ConnectedApp, where the shared app may be created.
        System.setProperty( "netpis.broadcast", "10.201.0.255" );
        Out = Tmp.newFolder();
        Log = Tmp.newFile();
        // The arguments follow NetPisDevice's TYPE ID VERSION TOOL_IP OUT_DIR order; stderr is
        // merged into Log along with the printed block lines.
        StandIn = new ProcessBuilder( "stubs/netpis-device.sh", "8", "3", "2.0.1.9", "10.201.0.1", Out.getPath() )
                  .redirectErrorStream( true ).redirectOutput( Log ).start();
        App = StatusTest.ConnectedApp();
        App.TargetDev = new Device( 8, 3 );
        // Allows 30 s, since the device sends its status only once a second after it starts.
        StatusTest.WaitOnline( App.TargetDev, 30000 );
    }
    
    @AfterClass
    public static void StopStandIn() {
        
        StandIn.destroy();
    }
    
    static File NewInput( int len ) throws Exception {
        
        byte[] data = new byte[len];
        // Seeding with len makes the content repeatable for a given size.
        new Random( len ).nextBytes( data );
        File f = Tmp.newFile();
        Files.write( f.toPath(), data );
        return f;
    }
    
    static void WaitEnd() throws InterruptedException {
        
        long end = System.currentTimeMillis() + 20000;
        while( App.NetProcess.DownloadGetStarted() && System.currentTimeMillis() < end ) {
            Thread.sleep( 100 );
        }
        assertFalse( App.NetProcess.DownloadGetStarted() );
    }
    
    /** Starts a job on a new file of len bytes and checks what the stand-in received and printed. */
    static void RunJob( String name, int len, boolean multiple, String to ) throws Exception {
        
        NetProcess net = App.NetProcess;
        File f = NewInput( len );
        // Lines already in Log are counted, so only this job's lines are compared.
        int from = Files.readAllLines( Log.toPath() ).size();
        assertTrue( name.equals( "ding" ) ? net.DownloadDingStart( f ) : net.DownloadStart( f, multiple ) );
        assertTrue( net.DownloadGetStarted() );
        WaitEnd();
        
        // Example: 2500 bytes gives 3 blocks, so the expected file is the input padded with zeros
        // to 3072 bytes. The log must show blocks 0 to 3 of 3; block 3 is not written, since the
        // device writes only block numbers below the total.
        int blocks = len / 1024 + 1;
        byte[] want = Arrays.copyOf( Files.readAllBytes( f.toPath() ), blocks * 1024 );
        assertArrayEquals( want, Files.readAllBytes( new File( Out, name ).toPath() ) );
        List<String> lines = Files.readAllLines( Log.toPath() );
        List<String> expect = new ArrayList<>();
        for( int i = 0; i <= blocks; i++ ) {
            expect.add( name + " block " + i + " of " + blocks + " to id " + to );
        }
        assertEquals( expect, lines.subList( from, lines.size() ) );
    }
    
    @Test
    public void DownloadAppToOneDevice() throws Exception {
        
        // Sent to id 3, so the device acks each block with 9010.
        RunJob( "app", 2500, false, "3, ack 9010" );
    }
    
    @Test
    public void DownloadMultiple() throws Exception {
        
        // With Multiple the blocks go to id 255, so the device writes them but sends no ack.
        RunJob( "app", 1100, true, "255" );
    }
    
    @Test
    public void DownloadDing() throws Exception {
        
        RunJob( "ding", 1500, false, "3, ack 9012" );
    }
    
    @Test
    public void StartWhileRunningOrWithMissingFile() throws Exception {
        
        NetProcess net = App.NetProcess;
        // A file that does not exist still gives true from DownloadStart, but no job starts.
        assertTrue( net.DownloadStart( new File( Tmp.getRoot(), "missing" ), false ) );
        assertFalse( net.DownloadGetStarted() );
        
        assertTrue( net.DownloadStart( NewInput( 10 ), false ) );
        // With the app job running, a ding start is refused and the content type stays app.
        assertFalse( net.DownloadDingStart( NewInput( 10 ) ) );
        assertEquals( "app", net.DownloadGetContentType() );
        WaitEnd();
    }
}
