/* Stand-in for the SmartFox 2X client's request to the server's extension (not served). */
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.SFSObject;

import sfs2x.client.entities.Room;

public class ExtensionRequest extends BaseRequest {
    public ExtensionRequest(String extCmd, SFSObject params, Room room) {
        super("ext");
        message.putUtfString("cmd", extCmd);
        message.putSFSObject("p", params);
        if (room != null) {
            message.putUtfString("room", room.getName());
        }
    }
}
