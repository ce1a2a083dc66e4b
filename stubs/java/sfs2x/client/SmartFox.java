/*
 * Stand-in for the SmartFox 2X client (sfs2x.client, not served). It talks over TCP to a game
 * server (here the stand-in com.smartfoxserver.v2.SmartFoxServer): each message is an SFSObject in
 * binary form after its length. Its network thread raises connection, login, roomJoin,
 * extensionResponse and connectionLost to the listeners.
 */
package sfs2x.client;

import android.util.Log;

import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.entities.Room;
import sfs2x.client.requests.BaseRequest;

/**
 * One network thread per connect opens the socket, sets out and socket, then reads length-prefixed
 * frames until an IOException, which clears the connection, zone and room state and raises
 * connectionLost. receive maps each frame's "c" to login, roomJoin or extensionResponse; dispatch
 * pairs its arguments into the event map and calls the listeners on that thread, logging one that
 * throws without stopping the rest. send writes under out's lock and drops requests while out is
 * null.
 */
public class SmartFox {
    private static final String TAG = "SmartFox";
    private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<>();
    private volatile boolean debug;
    private volatile Socket socket;
    private volatile DataOutputStream out;
    private volatile String currentZone;
    private volatile Room lastJoinedRoom;

    public SmartFox(boolean debug) {
        this.debug = debug;
    }

    /** The stand-in has no HTTP tunnel (BlueBox): it always connects by TCP. */
    public void setUseBlueBox(boolean useBlueBox) {
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void addEventListener(String type, IEventListener listener) {
        listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void connect(final String host, final int port) {
        Thread network = new Thread(() -> {
            Socket s;
            try {
                s = new Socket(host, port);
            } catch (IOException e) {
                dispatch("connection", "success", false, "error", e.toString());
                return;
            }
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                out = new DataOutputStream(s.getOutputStream());
                socket = s;
                dispatch("connection", "success", true);
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    receive(SFSObject.newFromBinaryData(frame));
                }
            } catch (IOException e) {
                String reason = s.isClosed() ? "manual" : "unknown";
                socket = null;
                out = null;
                currentZone = null;
                lastJoinedRoom = null;
                dispatch("connectionLost", "reason", reason);
            }
        }, TAG);
        network.setDaemon(true);
        network.start();
    }

    public boolean isConnected() {
        return socket != null;
    }

    public void disconnect() {
        Socket s = socket;
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "disconnect", e);
        }
    }

    public void send(BaseRequest request) {
        DataOutputStream o = out;
        if (o == null) {
            Log.w(TAG, "not connected: request dropped");
            return;
        }
        byte[] frame = request.getMessage().toBinary();
        if (debug) {
            Log.d(TAG, "send " + request.getMessage());
        }
        try {
            synchronized (o) {
                o.writeInt(frame.length);
                o.write(frame);
                o.flush();
            }
        } catch (IOException e) {
            Log.e(TAG, "send", e);
        }
    }

    public String getCurrentZone() {
        return currentZone;
    }

    public Room getLastJoinedRoom() {
        return lastJoinedRoom;
    }

    private void receive(SFSObject message) {
        if (debug) {
            Log.d(TAG, "received " + message);
        }
        String command = message.getUtfString("c");
        if ("login".equals(command)) {
            currentZone = message.getUtfString("zone");
            dispatch("login", "zone", currentZone);
        } else if ("join".equals(command)) {
            lastJoinedRoom = new Room(message.getUtfString("room"));
            dispatch("roomJoin", "room", lastJoinedRoom);
        } else {
            dispatch("extensionResponse", "cmd", message.getUtfString("cmd"), "params",
                    message.getSFSObject("p"), "room", message.getUtfString("room"));
        }
    }

    private void dispatch(String type, Object... arguments) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < arguments.length; i += 2) {
            map.put((String) arguments[i], arguments[i + 1]);
        }
        BaseEvent event = new BaseEvent(type, map);
        for (IEventListener listener : listeners.getOrDefault(type, List.of())) {
            try {
                listener.dispatch(event);
            } catch (Exception e) {
                Log.e(TAG, "listener of " + type, e);
            }
        }
    }
}
