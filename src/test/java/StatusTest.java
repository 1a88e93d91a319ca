/*
 * Sends hand-built status packets from a local socket to the tool's port 50152 and checks how the
 * shared app's NetProcess updates the current TargetDev. Each test assigns its own Device to
 * TargetDev before sending, so results do not depend on earlier tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class StatusTest {
    
    static AppDtNetPis App;
    
    /** NetProcess binds fixed ports, so all tests of this process share one connected app. */
    static synchronized AppDtNetPis ConnectedApp() {
        
        // Lazy creation under synchronized gives every caller, DownloadTest included, the same
        // connected app.
        if( App == null ) {
            App = new AppDtNetPis();
            assertTrue( App.NetProcess.Connect() );
        }
        return App;
    }
    
    static void WaitOnline( Device dev, long ms ) throws InterruptedException {
        
        long end = System.currentTimeMillis() + ms;
        while( !dev.GetState().equals( "Online" ) && System.currentTimeMillis() < end ) {
            Thread.sleep( 20 );
        }
        assertEquals( "Online", dev.GetState() );
    }
    
    static void SendStatus( DatagramSocket s, int kw, int type, int id, byte[] ip4 ) throws Exception {
        
        // Byte i of the data holds i, so the version the tool reads equals the offset it reads
        // from; 18 bytes reach offset 14 plus four.
        byte[] data = new byte[18];
        for( int i = 0; i < data.length; i++ ) {
            data[i] = (byte)i;
        }
        byte[] pack = new byte[1280];
        int len = new ProtocolNetPis( type, id, ip4 ).GetSendPack( pack, kw, data, data.length );
        s.send( new DatagramPacket( pack, len, InetAddress.getLoopbackAddress(), 50152 ) );
    }
    
    @Test
    public void StatusMakesTargetOnlineWithIpAndVersionByType() throws Exception {
        
        AppDtNetPis app = ConnectedApp();
        byte[] ip4 = { 10, 1, 2, 3 };
        // Each pair is a device type and the data offset of its version: type 2 reads bytes 14 to
        // 17, so its version must be 14.15.16.17.
        int[][] type_ver = { { 2, 14 }, { 8, 4 }, { 11, 3 } };
        try( DatagramSocket s = new DatagramSocket() ) {
            for( int[] tv : type_ver ) {
                Device dev = new Device( tv[0], 6 );
                app.TargetDev = dev;
                SendStatus( s, 1, tv[0], 6, ip4 );
                WaitOnline( dev, 3000 );
                assertArrayEquals( ip4, dev.GetIp4() );
                byte v = (byte)tv[1];
                assertArrayEquals( "type " + tv[0], new byte[] { v, (byte)( v + 1 ), (byte)( v + 2 ), (byte)( v + 3 ) },
                                   dev.GetVersion() );
            }
        }
    }
    
    @Test
    public void StatusFromOtherIdOrKeywordChangesNothing() throws Exception {
        
        AppDtNetPis app = ConnectedApp();
        Device dev = new Device( 2, 7 );
        app.TargetDev = dev;
        try( DatagramSocket s = new DatagramSocket() ) {
            // Wrong id 8 with keyword 1, then right id 7 with keyword 2; the 500 ms sleep gives
            // the tool time to act on either before the device is checked.
            SendStatus( s, 1, 2, 8, new byte[] { 10, 0, 0, 8 } );
            SendStatus( s, 2, 2, 7, new byte[] { 10, 0, 0, 7 } );
        }
        Thread.sleep( 500 );
        assertEquals( "Offline", dev.GetState() );
        assertArrayEquals( new byte[4], dev.GetIp4() );
        assertArrayEquals( new byte[4], dev.GetVersion() );
    }
}
