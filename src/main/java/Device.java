/**
 * A NetPis device seen by the tool: its type and id, and the state, IPv4 address and version that
 * its status packets report.
 */
public class Device {
    
    int		Type;
    int		Id;
    String	State = "Offline";
    byte[]	Ip4 = new byte[4];
    byte[]	Version = new byte[4];
    
    public Device( int type, int id ) {
        
        Type = type;
        Id = id;
    }
    
    public int GetType() {
        
        return Type;
    }
    
    public int GetId() {
        
        return Id;
    }
    
    public String GetState() {
        
        return State;
    }
    
    public void SetState( String state ) {
        
        State = state;
    }
    
    public byte[] GetIp4() {
        
        return Ip4;
    }
    
    public void SetIp4( byte[] ip4 ) {
        
        Ip4 = ip4;
    }
    
    public byte[] GetVersion() {
        
        return Version;
    }
    
    public void SetVersion( byte[] ver ) {
        
        Version = ver;
    }
}
