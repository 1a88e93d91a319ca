/*
 * Handles UDP traffic with the device held in App.TargetDev. Connect binds the control and
 * download sockets, starts two receive threads and starts a send job that idles until a file is
 * handed to it. The control receiver marks the device online and records its IPv4 address and a
 * 4-byte version when it answers. DownloadStart and DownloadDingStart give a file to
 * RunDownloadSendJob, which sends it in 1024-byte blocks. In single mode it waits for the download
 * receiver to fill in the acknowledgement fields; in multiple mode it waits for none. DownloadJob
 * exists only after Connect, so every Download method needs Connect to have run first.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class NetProcess {
    
    final int PORT_TEST_L     	 	= 15200;
    final int PORT_TEST_R     	 	= 15201;
    final int PORT_CTRL_SND_L 	 	= 50151;
    final int PORT_CTRL_SND_R 	 	= 50151;
    final int PORT_CTRL_RCV_L 	 	= 50152;
    final int PORT_CTRL_RCV_R 	 	= 50151;
    final int PORT_BRDCST_SND_L 	= 51151;	// 广播发送端口
    final int PORT_BRDCST_SND_R		= 51152;
    final int PORT_BRDCST_RCV_L		= 51152;
    final int PORT_BRDCST_RCV_R		= 51151;
    final int PORT_TALK_SND_L		= 52151;
    final int PORT_TALK_SND_R		= 52152;
    final int PORT_TALK_RCV_L		= 52152;
    final int PORT_TALK_RCV_R		= 52151;
    final int PORT_PLAYCLK_SND_L	= 53151;
    final int PORT_PLAYCLK_SND_R	= 53152;
    final int PORT_PLAYCLK_RCV_L	= 53152;
    final int PORT_PLAYCLK_RCV_R	= 53151;
    
    /**
     * Download packets leave from a socket bound to local port 56601 for remote port 56600, and
     * acknowledgements are read on a socket bound to local port 56600.
     */
    final int PORT_DOWNLOAD_SND_L	= 56601;	// Download
    final int PORT_DOWNLOAD_SND_R	= 56600;
    final int PORT_DOWNLOAD_RCV_L	= 56600;
    final int PORT_DOWNLOAD_RCV_R	= 56601;
    
    AppDtNetPis		App;
    /**
     * Set only by Connect: true once the sockets are bound and the threads started, false after a
     * SocketException.
     */
    boolean		ConnectFlag;
    InetAddress 	LocalIp;
    
    // Control
    ThreadControlReceive	ThreadControlRecv;
    DatagramSocket 		DgSocketControlRcv;
    DatagramSocket 		DgSocketControlSnd;
    ProtocolNetPis  		Protocol;
    
    // Download
    DatagramSocket 		DgSocketDownloadRcv;
    DatagramSocket 		DgSocketDownloadSnd;
    ThreadDownloadReceive	ThreadDownloadRecv;
    /**
     * Created in Connect; the Download* methods below dereference it directly.
     */
    RunDownloadSendJob 		DownloadJob;
    
    public NetProcess( AppDtNetPis app ) {
        
        App = app;
        ConnectFlag = false;
        
        // 显示本机的IP地址
        try {
            // Connect and getLocalIpStr use LocalIp, so a failed lookup leaves the loopback address.
            LocalIp = InetAddress.getLocalHost();
            System.out.println("Local IP is: " + LocalIp.toString());
        }
        catch( Exception e ) {
            e.printStackTrace();
            LocalIp = InetAddress.getLoopbackAddress();
        }
    }
    
    public boolean Connect() {
        
        try {
            // A SocketException from any of the four binds, such as a port already in use, reaches
            // the catch below and makes Connect return false.
            DgSocketControlSnd = new DatagramSocket( PORT_CTRL_SND_L );
            DgSocketControlRcv = new DatagramSocket( PORT_CTRL_RCV_L );
            ThreadControlRecv = new ThreadControlReceive();
            ThreadControlRecv.start();
            Protocol = new ProtocolNetPis( App.DevType, App.DevId, LocalIp.getAddress() );
            ConnectFlag = true;
            // 升级
            DgSocketDownloadSnd = new DatagramSocket( PORT_DOWNLOAD_SND_L );
            DgSocketDownloadRcv = new DatagramSocket( PORT_DOWNLOAD_RCV_L );
            ThreadDownloadRecv = new ThreadDownloadReceive();
            ThreadDownloadRecv.start();
            DownloadJob = new RunDownloadSendJob();
            // The send job runs on its own thread and checks Started every 1 ms until Start gives
            // it a file.
            new Thread( DownloadJob ).start();
        }
        catch( SocketException e ) {
            e.printStackTrace();
            ConnectFlag = false;
        }
        
        return ConnectFlag;
    }
    
    public boolean Disconnect() {
        
        return false;
    }
    
    public boolean isConnected() {
        
        return ConnectFlag;
    }
    
    public String getLocalIpStr() {
        
        return LocalIp.getHostAddress();
    }
    
    // ====  下载  =================================================
    public boolean DownloadStart( File f, boolean multiple ) {
        
        // The multiple flag selects broadcasting without waiting for acknowledgements; content
        // type "app" makes SendPack use keyword 9009.
        return DownloadJob.Start( f, multiple, "app" );
    }
    
    public boolean DownloadDingStart( File f ) {
        
        // Ding content is always sent in single, acknowledged mode, and SendPack uses keyword 9011
        // for it.
        return DownloadJob.Start( f, false, "ding" );
    }
    
    public boolean DownloadGetStarted() {
        
        return DownloadJob.Started;
    }
    
    public int DownloadGetBlocks() {
        
        // Together with DownloadGetBlockNum this gives progress, e.g. block 2 of 3.
        return DownloadJob.Blocks;
    }
    
    public int DownloadGetBlockNum() {
        
        return DownloadJob.BlockNum;
    }
    
    public String DownloadGetContentType() {
        
        return DownloadJob.ContentType;
    }
    
    
    // ====  控制接收线程  =========================================
    private class ThreadControlReceive extends Thread {
        
        public void run() {
            
            // Each pass blocks in receive; any exception, including one from a malformed packet,
            // is printed and the loop goes on, so the thread lasts as long as the process.
            while(true) {
                try {
                    Thread.sleep( 1 );
                }
                catch( InterruptedException e ) {
                    e.printStackTrace();
                }
                
                try {
                    ControlRecv();
                }
                catch( Exception e ) {
                    e.printStackTrace();
                }
            }
        }
        
        private void ControlRecv() throws Exception {
            
            // A datagram longer than 1280 bytes is truncated to fit this buffer.
            byte[]   buf = new byte[1280];
            
            DatagramPacket packet = new DatagramPacket( buf, buf.length );
            DgSocketControlRcv.receive( packet );
            int len = packet.getLength();
            
            ProtocolNetPis rp = new ProtocolNetPis( buf, len );
            
            int kw   = rp.GetKeyword();
            int type = rp.GetSrcType();
            int id   = rp.GetSrcId();
            byte[] dbuf = rp.GetDataBuf();
            Device dev = App.TargetDev;
            
            // Keyword 1 packets count only when their source type and id match App.TargetDev;
            // packets from other devices are ignored.
            if( kw == 1 && type == dev.GetType() && id == dev.GetId() ) {
                dev.SetState( "Online" );
                dev.SetIp4( rp.GetSrcIp4());
                
                // 版本号在数据中的位置随设备类型而不同
                if( type == 2) {
                    byte[] ver = new byte[4];
                    ver[0] = dbuf[14];
                    ver[1] = dbuf[15];
                    ver[2] = dbuf[16];
                    ver[3] = dbuf[17];
                    dev.SetVersion( ver );
                }
                else if( type == 11) {
                    byte[] ver = new byte[4];
                    ver[0] = dbuf[3];
                    ver[1] = dbuf[4];
                    ver[2] = dbuf[5];
                    ver[3] = dbuf[6];
                    dev.SetVersion( ver );
                }
                else if( type == 8) {
                    byte[] ver = new byte[4];
                    ver[0] = dbuf[4];
                    ver[1] = dbuf[5];
                    ver[2] = dbuf[6];
                    ver[3] = dbuf[7];
                    dev.SetVersion( ver );
                }
            }
        }
    }
    
    
    // ====  下载接收线程  =========================================
    private class ThreadDownloadReceive extends Thread {
        
        public void run() {
            
            while(true) {
                try {
                    Thread.sleep( 1 );
                }
                catch( InterruptedException e ) {
                    e.printStackTrace();
                }
                
                try {
                    DownloadRecv();
                }
                catch( Exception e ) {
                    e.printStackTrace();
                }
            }
        }
        
        void DownloadRecv() throws IOException {
            
            byte[]   buf = new byte[1280];
            
            DatagramPacket packet = new DatagramPacket( buf, buf.length );
            DgSocketDownloadRcv.receive( packet );
            int len = packet.getLength();
            
            ProtocolNetPis rp = new ProtocolNetPis( buf, len );
            
            int kw   = rp.GetKeyword();
            int type = rp.GetSrcType();
            int id   = rp.GetSrcId();
            byte[] dbuf = rp.GetDataBuf();
            Device dev = App.TargetDev;
            
            // 下载应答 (app / ding)
            if( (kw == 9010 || kw == 9012)
		&& type == dev.GetType() && id == dev.GetId() ) {
                
                // The first four data bytes hold two big-endian 16-bit values, total blocks and
                // then block number; e.g. 00 03 00 02 gives blocks 3 and BlockNumAck 2.
                int blocks = ( Byte.toUnsignedInt( dbuf[0] ) << 8 ) + Byte.toUnsignedInt( dbuf[1] );
                // An acknowledgement is used only if its block count equals the running job's
                // Blocks, so answers that carry a different block count are dropped.
                if( blocks == DownloadJob.Blocks ) {
                    DownloadJob.BlockNumAck = ( Byte.toUnsignedInt( dbuf[2] ) << 8 ) + Byte.toUnsignedInt( dbuf[3] );
                    // BlockNumAck is written before the flag is raised, so Downloading compares
                    // the new number once it sees AckFlag.
                    DownloadJob.SetAckFlag( true );
                }
            }
        }
    }
    
    
    // ===========  下载发送线程  =================================================
    private class RunDownloadSendJob implements Runnable {
        
        FileInputStream	FileStrm;
        /**
         * Blocks is the total set by Start, BlockNum the number of the block last sent, and
         * BlockNumAck the number the device last acknowledged.
         */
        int		Blocks;
        int		BlockNum;
        int		BlockNumAck;
        /**
         * Set by the download receive thread and cleared by Downloading before each send.
         */
        boolean		AckFlag = false;
        boolean		Started = false;
        /**
         * Counts missed or mismatched acknowledgements over the whole download and is reset only
         * in Start and Stop; more than 20 ends the job.
         */
        int		Retry;
        boolean		Multiple = false;
        String		ContentType = "app";		// "app" or "ding"
        
        public void run() {
            
            while(true) {
                try {
                    Thread.sleep( 1 );
                }
                catch( InterruptedException e ) {
                    e.printStackTrace();
                }
                if( Started ) {
                    if( Multiple ) {
                        DownloadingMultiple();
                    }
                    else {
                        Downloading();
                    }
                }
            }
        }
        
        public boolean Start( File f, boolean multiple, String content_type ) {
            
            // One job at a time: a Start while Started is true returns false and leaves the
            // running download alone.
            if( Started ) {
                System.out.println( "Download job had started." );
                return false;
            }
            
            try {
                FileStrm = new FileInputStream( f );
                // Integer division plus one gives a 2500-byte file 2 + 1 = 3 blocks, and a
                // 2048-byte file also 3, its last block holding only zeros.
                Blocks = (int)( f.length() / 1024 ) + 1;
                BlockNum = 0;
                BlockNumAck = 0;
                Retry = 0;
                Multiple = multiple;
                ContentType = content_type;
                System.out.println("Download Start.  Blocks = " + Blocks );
                // Block 0, the first 1024 bytes of the file, is sent here on the caller's thread.
                // Started is set only after a 1 s pause, so the send thread begins its first wait
                // only after that packet is out.
                this.SendPack();
                Sleep( 1000 );
                Started = true;
            }
            catch(FileNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
        
        public boolean GetAckFlag() {
            
            return AckFlag;
        }
        
        synchronized public boolean SetAckFlag( boolean flag ) {
            
            AckFlag = flag;
            return true;
        }
    
        void Stop() {
            // The 5 s pause comes before Started is cleared, so DownloadGetStarted stays true that
            // long after the last block, and a new Start is refused meanwhile.
            Sleep( 5000 );
            Started = false;
            Blocks = 0;
            BlockNum = 0;
            BlockNumAck = 0;
            Retry = 0;
            try {
                FileStrm.close();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        
        void Downloading() {
            // 等待应答 Ack
            int timer = 0;
            // Polls every 100 ms, at most 100 times, so about 10 s without an acknowledgement
            // counts as one retry.
            while( (AckFlag == false) && timer < 100 ) {
                timer++;
                Sleep( 100 );
            }
            // A missing or mismatched acknowledgement is not resent: BlockNum still advances and
            // the next block follows after a 500 ms pause.
            if( AckFlag == false ) {
                Retry++;
                System.out.println("Downloading: AckFlag = " + AckFlag );
                Sleep( 500 );
                BlockNum++;
            }
            else {
                if( BlockNum != BlockNumAck ) {
                    Retry++;
                    System.out.println("Downloading: BlockNum != BlockNumAck");
                    Sleep( 500 );
                    BlockNum++;
                }
                else	BlockNum++;
            }
        
            // 发送下一个
            if( Retry > 20 ) {
                Stop();
            }
            else if( BlockNum > Blocks ) {
                Stop();
            }
            else {
                // Clearing the flag before sending means only an acknowledgement that arrives
                // after this send can end the next wait; a flag left over from the last block
                // would pass it at once.
                SetAckFlag( false );
                SendPack();
                Sleep( 100 );
            }
        }
        
        void DownloadingMultiple() {
            
            // No acknowledgement is awaited here: one block goes out every 800 ms. With Blocks 3,
            // blocks 1 to 3 follow Start's block 0, and the fourth call stops the job.
            BlockNum++;
            if( BlockNum <= Blocks ) {
                SendPack();
            }
            else {
                Stop();
            }
             try {
                Thread.sleep( 800 );
            }
            catch( InterruptedException e ) {
                e.printStackTrace();
            }
        }
        
        void SendPack() {
            
            Device dev = App.TargetDev;
            ProtocolNetPis prtcl;
            if( Multiple ) {
                // In Multiple mode the header addresses id 255 at 192.168.101.255. The datagram
                // itself goes to the netpis.broadcast address, 255.255.255.255 by default.
                byte[] bc_ip4 = { (byte)192, (byte)168, 101, (byte)255 };
                prtcl = new ProtocolNetPis( App.DevType, App.DevId, LocalIp.getAddress(),
                                          dev.GetType(), 255, bc_ip4 );
            }
            else {
                prtcl = new ProtocolNetPis( App.DevType, App.DevId, LocalIp.getAddress(),
                                          dev.GetType(), dev.GetId(), dev.GetIp4() );
            }
            
            // Each call takes the next 1024 bytes of FileStrm, so packet order follows the file; a
            // short read or one at end of file leaves the rest of the buffer zero.
            byte[] bin_buf = new byte[1024];
            try {
                FileStrm.read( bin_buf );
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        
            byte[] da_buf = new byte[1028];
            // Bytes 0-1 hold Blocks and bytes 2-3 hold BlockNum, each big-endian with only the low
            // 16 bits kept (Blocks 3 becomes 00 03); the 1024-byte payload follows from offset 4.
            da_buf[0] = (byte)( Blocks >> 8 );
            da_buf[1] = (byte)( Blocks );
            da_buf[2] = (byte)( BlockNum >> 8 );
            da_buf[3] = (byte)( BlockNum );
            System.arraycopy( bin_buf, 0, da_buf, 4, 1024 );
            
            byte[] pack_buf = new byte[1280];
            int kw;
            // Keyword 9011 is used for "ding" content and 9009 for anything else.
            if( ContentType == "app" ) {
                kw = 9009;
            }
            else if( ContentType == "ding" ) {
                kw = 9011;
            }
            else {
                kw = 9009;
            }
            int pack_len = prtcl.GetSendPack( pack_buf, kw, da_buf, da_buf.length );
            
            try {
                // In both modes the datagram goes to the netpis.broadcast address on port 56600;
                // in single mode the device is picked only by the type, id and address in the
                // protocol header.
                DatagramPacket dgPacket = new DatagramPacket( pack_buf, pack_len, 
                                                              InetAddress.getByName( System.getProperty( "netpis.broadcast", "255.255.255.255" ) ), PORT_DOWNLOAD_SND_R );
                DgSocketDownloadSnd.send( dgPacket );
            }
            catch( Exception e ) {
                e.printStackTrace();
            }
        }
        
    }		// class RunDownloadSendJob
    
    // =========  基本函数  ========================================
    void Sleep( int ms ) {
        
        // An interrupt is printed and swallowed, so each caller goes on after the pause, which may
        // then be shorter than asked.
        try {
            Thread.sleep( ms );
        }
        catch( InterruptedException e1 ) {
            e1.printStackTrace();
        }
    }
}
