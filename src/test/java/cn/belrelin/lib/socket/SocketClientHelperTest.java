/*
 * Exercises SocketClientHelper against a loopback ServerSocket that stands in for the game server.
 * The tests cover connecting, messages framed by a zero byte in both directions, disconnect
 * reporting, reconnecting on the same index, heartbeats and the idle timeout. Events reach the
 * script as SocketClientHelper.onCallback(index, "event", ...) calls, awaited by prefix. Each test
 * creates a socket slot, connects it through the connect helper, and removes the slot at the end.
 */
package cn.belrelin.lib.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.ScriptSide;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A server socket on localhost stands for the game server. */
@RunWith(RobolectricTestRunner.class)
public class SocketClientHelperTest {
    private ServerSocket server;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupActivity(Cocos2dxActivity.class);
        ScriptSide.clear();
        // Port 0 picks a free port; the backlog of 1 is enough for a single client, and binding to
        // loopback keeps the test local.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * The caller supplies the closing quote and any arguments, so "onConnected\"" matches exactly
     * that event name and not a longer one.
     */
    private static String event(int index, String event) throws InterruptedException {
        return ScriptSide.await("SocketClientHelper.onCallback(" + index + ", \"" + event, 15000);
    }

    /** One message, up to its zero byte. */
    private static String read(InputStream in) throws Exception {
        StringBuilder text = new StringBuilder();
        // Stops at the zero terminator or at end of stream (-1); each byte is cast to a char on
        // its own, so only single-byte text reads back correctly, and an empty heartbeat reads as
        // "".
        for (int b = in.read(); b > 0; b = in.read()) {
            text.append((char) b);
        }
        return text.toString();
    }

    private Socket connect(int index) throws Exception {
        SocketClientHelper.connect(index, "127.0.0.1", server.getLocalPort());
        // accept blocks until the helper's connection arrives, before the script is told
        // onConnected.
        Socket peer = server.accept();
        assertNotNull(event(index, "onConnected\""));
        return peer;
    }

    @Test
    public void messagesEndWithZeroBytesBothWays() throws Exception {
        int index = SocketClientHelper.createSocket();
        Socket peer = connect(index);
        SocketClientHelper.send(index, "{\"cmd\":1}");
        assertEquals("{\"cmd\":1}", read(peer.getInputStream()));
        OutputStream out = peer.getOutputStream();
        // This yields "hello", then an empty message between the two zero bytes, and leaves "wor"
        // buffered until "ld\0" completes "world".
        out.write("hello\0\0wor".getBytes());
        assertNotNull(event(index, "onReceiveMSG\", \"hello\")"));
        assertNotNull(event(index, "onReceiveMSG\", \"\")"));
        out.write("ld\0".getBytes());
        assertNotNull(event(index, "onReceiveMSG\", \"world\")"));

        peer.close();
        // A peer close is told with empty text, and the same index can then connect again.
        assertNotNull(event(index, "onDisconnected\", \"\")"));
        ScriptSide.clear();
        peer = connect(index);
        SocketClientHelper.disConnect(index);
        assertNotNull(event(index, "onDisconnected\", \"\")"));
        // After disConnect the peer sees end of stream.
        assertEquals(-1, peer.getInputStream().read());
        SocketClientHelper.removeSocket(index);

        int refused = SocketClientHelper.createSocket();
        int port = server.getLocalPort();
        // Closing the server frees the port, so the connect is refused and the disconnect text
        // contains "refused".
        server.close();
        SocketClientHelper.connect(refused, "127.0.0.1", port);
        assertTrue(event(refused, "onDisconnected\"").contains("refused"));
    }

    /** A message cut off by the peer's close is not carried into the next connection; a reset is told at once. */
    @Test
    public void reconnectStartsCleanAndAResetIsToldAtOnce() throws Exception {
        int index = SocketClientHelper.createSocket();
        Socket peer = connect(index);
        // "par" has no terminator; after reconnecting, the first message must be "new", not
        // "parnew".
        peer.getOutputStream().write("par".getBytes());
        peer.close();
        assertNotNull(event(index, "onDisconnected\""));
        ScriptSide.clear();
        peer = connect(index);
        peer.getOutputStream().write("new\0".getBytes());
        assertNotNull(event(index, "onReceiveMSG\", \"new\")"));
        // A linger of 0 makes close send a reset instead of a normal close.
        peer.setSoLinger(true, 0);
        peer.close();
        assertNotNull(event(index, "onDisconnected\""));
        SocketClientHelper.removeSocket(index);
    }

    /** Ticks every 10 s: a quiet line gets empty heartbeats and drops after 25 s without a byte. */
    @Test
    public void quietLineGetsHeartbeatsThenDrops() throws Exception {
        int index = SocketClientHelper.createSocket();
        Socket peer = connect(index);
        long start = System.currentTimeMillis();
        // Each empty read is one heartbeat, roughly 10 s apart, so about 20 s pass before the
        // second one.
        assertEquals("", read(peer.getInputStream()));
        assertEquals("", read(peer.getInputStream()));
        // Right after the second heartbeat no disconnect has been recorded yet.
        assertNull(ScriptSide.await("SocketClientHelper.onCallback(" + index + ", \"onDisconnected", 0));
        assertNotNull(event(index, "onDisconnected\""));
        // The drop comes no sooner than 25 s after connecting, and the helper closes the line, so
        // the peer then sees end of stream.
        assertTrue(System.currentTimeMillis() - start >= 25000);
        assertEquals(-1, peer.getInputStream().read());
        SocketClientHelper.removeSocket(index);
    }
}
