/*
 * An immutable record of one room that discovery found: the hub's uid and address, a port, the
 * room name and realm, a private room code and a pass-code flag. Every field is final and is set
 * once by the constructor.
 */
package si.ralvelix.hhone.utils;

/**
 * A hub's room as its discovery answer describes it. The address is the answer's sender.
 */
public class RoomInfo {

    public final String hubUid;
    public final String hubIP;
    public final int wampPort;
    public final String roomName;
    public final String realm;
    public final String privateRoomCode;
    public final boolean passCodeRequired;

    public RoomInfo(String hubUid, String hubIP, int wampPort, String roomName, String realm, String privateRoomCode, boolean passCodeRequired) {
        this.hubUid = hubUid;
        this.hubIP = hubIP;
        this.wampPort = wampPort;
        this.roomName = roomName;
        this.realm = realm;
        this.privateRoomCode = privateRoomCode;
        this.passCodeRequired = passCodeRequired;
    }
}
