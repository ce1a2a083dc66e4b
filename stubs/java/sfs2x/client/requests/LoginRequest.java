/* Stand-in for the SmartFox 2X client's login to a zone (not served). */
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.SFSObject;

public class LoginRequest extends BaseRequest {
    public LoginRequest(String userName, String password, String zoneName, SFSObject params) {
        super("login");
        message.putUtfString("user", userName);
        message.putUtfString("pass", password);
        message.putUtfString("zone", zoneName);
        message.putSFSObject("p", params);
    }
}
