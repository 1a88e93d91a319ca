/*
 * A plain stand-in for a NetPis device, for runs and tests on a machine without the hardware.
 * Run it with the JDK's single-file launcher on the project's classes, inside the network
 * namespace that stubs/netpis-device.sh makes:
 *   java -cp target/classes stubs/NetPisDevice.java TYPE ID VERSION TOOL_IP OUT_DIR
 * It sends a status packet every second to the tool's port 50152, writes the app (9009) and ding
 * (9011) blocks addressed to its type and to its id or 255 into OUT_DIR/app and OUT_DIR/ding, and
 * answers those addressed to its own id with 9010 or 9012 to the tool's port 56600.
 */
import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NetPisDevice {
    
    public static void main( String[] args ) throws Exception {
        
        int type = Integer.parseInt( args[0] );
        int id = Integer.parseInt( args[1] );
        String[] ver = args[2].split( "\\." );
        InetAddress tool = InetAddress.getByName( args[3] );
        File dir = new File( args[4] );
        
        DatagramSocket ctrl = new DatagramSocket();
        ctrl.connect( tool, 50152 );
        ProtocolNetPis prtcl = new ProtocolNetPis( type, id, ctrl.getLocalAddress().getAddress() );
        ctrl.disconnect();
        
        // The version stands at the data bytes that the tool reads for this type.
        int at = type == 2 ? 14 : type == 8 ? 4 : 3;
        byte[] status = new byte[at + 4];
        for( int i = 0; i < 4; i++ ) {
            status[at + i] = (byte)Integer.parseInt( ver[i] );
        }
        byte[] status_pack = new byte[1280];
        int status_len = prtcl.GetSendPack( status_pack, 1, status, status.length );
        Thread sender = new Thread( () -> {
            while( true ) {
                try {
                    ctrl.send( new DatagramPacket( status_pack, status_len, tool, 50152 ) );
                    Thread.sleep( 1000 );
                }
                catch( Exception e ) {
                    e.printStackTrace();
                }
            }
        } );
        sender.start();
        
        DatagramSocket down = new DatagramSocket( 56600 );
        byte[] buf = new byte[1280];
        byte[] ack = new byte[1280];
        while( true ) {
            DatagramPacket packet = new DatagramPacket( buf, buf.length );
            down.receive( packet );
            ProtocolNetPis rp = new ProtocolNetPis( buf, packet.getLength() );
            int kw = rp.GetKeyword();
            int dst_id = rp.GetDstId();
            if( ( kw != 9009 && kw != 9011 ) || rp.GetDstType() != type || ( dst_id != id && dst_id != 255 ) ) {
                continue;
            }
            byte[] dbuf = rp.GetDataBuf();
            int blocks = ( Byte.toUnsignedInt( dbuf[0] ) << 8 ) + Byte.toUnsignedInt( dbuf[1] );
            int block_num = ( Byte.toUnsignedInt( dbuf[2] ) << 8 ) + Byte.toUnsignedInt( dbuf[3] );
            String name = kw == 9009 ? "app" : "ding";
            if( block_num < blocks ) {
                try( RandomAccessFile f = new RandomAccessFile( new File( dir, name ), "rw" ) ) {
                    if( block_num == 0 ) {
                        f.setLength( 0 );
                    }
                    f.seek( block_num * 1024L );
                    f.write( dbuf, 4, 1024 );
                }
            }
            String line = name + " block " + block_num + " of " + blocks + " to id " + dst_id;
            if( dst_id == id ) {
                int len = prtcl.GetSendPack( ack, kw + 1, dbuf, 4 );
                down.send( new DatagramPacket( ack, len, tool, 56600 ) );
                line += ", ack " + ( kw + 1 );
            }
            System.out.println( line );
        }
    }
}
