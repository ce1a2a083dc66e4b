/*
 * Stand-in for the SmartFox 2X client's requests (not served): each request is the message it
 * sends, an SFSObject whose "c" names it.
 */
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.SFSObject;

public abstract class BaseRequest {
    protected final SFSObject message = new SFSObject();

    protected BaseRequest(String command) {
        message.putUtfString("c", command);
    }

    public SFSObject getMessage() {
        return message;
    }
}
