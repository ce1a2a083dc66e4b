/*
 * Runs SFSClient against a local SmartFoxServer and reads what reaches Lua. Connection outcomes,
 * echoed client commands and pushed server objects each arrive as a callLuaFunctionWithString call
 * on handler 3, and toLua extracts its obj part as JSON text. The steps run in order: a failed
 * connect, a real connect that joins a room, a send, a push and a disconnect.
 */
package cn.ss911.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import org.cocos2dx.lib.ScriptSide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SFSClientTest {
    /**
     * Builds the connect parameters as strings; only port differs between the two connects.
     */
    private static HashMap<String, Object> params(int port) {
        HashMap<String, Object> p = new HashMap<>();
        String[] kv = {"debug", "true", "host", "127.0.0.1", "port", String.valueOf(port), "zoneName", "sk",
                "L", "2", "UV", "uv", "clientIP", "10.0.0.2", "device", "android"};
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        return p;
    }

    /** Waits for the Lua call of cmd; gives its "obj". */
    private static String toLua(String cmd) throws Exception {
        // Waits up to 5 s for a call carrying this cmd and clears the log. It then cuts from after
        // the 6-character "obj": marker to before the last three characters, so a call ending in
        // "obj":{}}") leaves {}.
        String call = ScriptSide.await("callLuaFunctionWithString(3, \"{\"cmd\":\"" + cmd + "\",\"obj\":", 5000);
        ScriptSide.clear();
        return call.substring(call.indexOf("\"obj\":") + 6, call.length() - 3);
    }

    @Test
    public void scriptTalksToTheGameServer() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        ScriptSide.clear();
        int closed;
        // Binds a free loopback port and closes it again, leaving a port with nothing listening so
        // the first connect fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        SFSClient.connect(3, params(closed));
        assertEquals("{}", toLua("onConnectError"));

        SmartFoxServer server = new SmartFoxServer(0);
        SFSClient.connect(3, params(server.getPort()));
        // Polls up to 100 times every 50 ms, about 5 s, for the client to join line2.
        for (int i = 0; i < 100 && !server.rooms().contains("line2"); i++) {
            Thread.sleep(50);
        }
        assertTrue(server.rooms().contains("line2"));
        HashMap<String, Object> send = new HashMap<>();
        send.put("n", 5);
        send.put("s", "hi");
        send.put("d", 1.5);
        SFSClient.s_send(send);
        // The echo keeps the string and the integer but has no entry for the double d.
        assertEquals("{\"s\":\"hi\",\"n\":5}", toLua("ClientCmd"));

        SFSObject item = new SFSObject();
        item.putBool("off", false);
        SFSArray list = new SFSArray();
        list.addInt(1);
        list.addUtfString("a");
        list.addSFSObject(item);
        list.addBool(true);
        SFSObject state = new SFSObject();
        state.putBool("on", true);
        state.putSFSArray("list", list);
        state.putSFSObject("item", item);
        server.push("state", state);
        // Booleans arrive as 1 and 0, while arrays and nested objects keep their shape and order.
        assertEquals("{\"on\":1,\"list\":[1,\"a\",{\"off\":0},1],\"item\":{\"off\":0}}", toLua("state"));

        // A disconnect from the client side is still reported to Lua as onConnectLost with an
        // empty obj.
        SFSClient.s_disconnect();
        assertEquals("{}", toLua("onConnectLost"));
    }
}
