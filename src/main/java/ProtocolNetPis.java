import java.util.Arrays;

/**
 * One packet of the NetPis protocol: a big-endian header of keyword (2 bytes), source type, id
 * and IPv4 (4), destination type, id and IPv4 (4) and data length (2), followed by the data.
 * Data is at most 1028 bytes. Destination id 255 means every device of that type.
 */
public class ProtocolNetPis {
    
    public static final int HEAD_LEN = 16;
    
    int		Keyword;
    int		SrcType;
    int		SrcId;
    byte[]	SrcIp4;
    int		DstType;
    int		DstId;
    byte[]	DstIp4;
    byte[]	DataBuf;
    
    public ProtocolNetPis( int src_type, int src_id, byte[] src_ip4 ) {
        
        this( src_type, src_id, src_ip4, 0, 0, new byte[4] );
    }
    
    public ProtocolNetPis( int src_type, int src_id, byte[] src_ip4, int dst_type, int dst_id, byte[] dst_ip4 ) {
        
        SrcType = src_type;
        SrcId = src_id;
        SrcIp4 = src_ip4;
        DstType = dst_type;
        DstId = dst_id;
        DstIp4 = dst_ip4;
    }
    
    /**
     * Parses a received datagram of len bytes. A datagram shorter than the header throws.
     */
    public ProtocolNetPis( byte[] buf, int len ) {
        
        Keyword = ( Byte.toUnsignedInt( buf[0] ) << 8 ) + Byte.toUnsignedInt( buf[1] );
        SrcType = Byte.toUnsignedInt( buf[2] );
        SrcId   = Byte.toUnsignedInt( buf[3] );
        SrcIp4  = Arrays.copyOfRange( buf, 4, 8 );
        DstType = Byte.toUnsignedInt( buf[8] );
        DstId   = Byte.toUnsignedInt( buf[9] );
        DstIp4  = Arrays.copyOfRange( buf, 10, 14 );
        int data_len = ( Byte.toUnsignedInt( buf[14] ) << 8 ) + Byte.toUnsignedInt( buf[15] );
        DataBuf = Arrays.copyOfRange( buf, HEAD_LEN, Math.min( HEAD_LEN + data_len, len ) );
    }
    
    public int GetKeyword() {
        
        return Keyword;
    }
    
    public int GetSrcType() {
        
        return SrcType;
    }
    
    public int GetSrcId() {
        
        return SrcId;
    }
    
    public byte[] GetSrcIp4() {
        
        return SrcIp4;
    }
    
    public int GetDstType() {
        
        return DstType;
    }
    
    public int GetDstId() {
        
        return DstId;
    }
    
    public byte[] GetDataBuf() {
        
        return DataBuf;
    }
    
    /**
     * Writes the header with keyword kw and the first len bytes of data into pack_buf, and returns
     * the packet's length.
     */
    public int GetSendPack( byte[] pack_buf, int kw, byte[] data, int len ) {
        
        pack_buf[0] = (byte)( kw >> 8 );
        pack_buf[1] = (byte)( kw );
        pack_buf[2] = (byte)( SrcType );
        pack_buf[3] = (byte)( SrcId );
        System.arraycopy( SrcIp4, 0, pack_buf, 4, 4 );
        pack_buf[8] = (byte)( DstType );
        pack_buf[9] = (byte)( DstId );
        System.arraycopy( DstIp4, 0, pack_buf, 10, 4 );
        pack_buf[14] = (byte)( len >> 8 );
        pack_buf[15] = (byte)( len );
        System.arraycopy( data, 0, pack_buf, HEAD_LEN, len );
        return HEAD_LEN + len;
    }
}
