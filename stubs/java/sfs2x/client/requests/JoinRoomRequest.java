/* Stand-in for the SmartFox 2X client's request to join a room by name (not served). */
package sfs2x.client.requests;

public class JoinRoomRequest extends BaseRequest {
    public JoinRoomRequest(String roomName) {
        super("join");
        message.putUtfString("room", roomName);
    }
}
