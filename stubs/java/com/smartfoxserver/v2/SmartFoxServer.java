/*
 * Stand-in game server for the SmartFox 2X client stand-in (the real server is not to be had). On
 * localhost, on the port it is given (0: a free one), it takes a login to any zone, joins rooms by
 * name and answers each extension request with an extensionResponse carrying the request's
 * command, parameters and room. Each message is an SFSObject in binary form after its length.
 * Start it with: java -cp target/classes com.smartfoxserver.v2.SmartFoxServer PORT
 */
package com.smartfoxserver.v2;

import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmartFoxServer {
    private final ServerSocket server;
    private final Set<String> rooms = ConcurrentHashMap.newKeySet();
    private final List<DataOutputStream> users = new CopyOnWriteArrayList<>();

    public SmartFoxServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        start(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    start(() -> serve(socket));
                }
            } catch (IOException e) {
                // the server socket is closed
            }
        });
    }

    private static void start(Runnable run) {
        Thread thread = new Thread(run, "SmartFoxServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The rooms that users have joined. */
    public Set<String> rooms() {
        return rooms;
    }

    /** Sends an extensionResponse to every logged-in user, as the zone's extension does. */
    public void push(String cmd, SFSObject params) throws IOException {
        SFSObject message = new SFSObject();
        message.putUtfString("c", "ext");
        message.putUtfString("cmd", cmd);
        message.putSFSObject("p", params);
        for (DataOutputStream out : users) {
            send(out, message);
        }
    }

    private void serve(Socket socket) {
        DataOutputStream out = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                SFSObject request = SFSObject.newFromBinaryData(frame);
                String command = request.getUtfString("c");
                SFSObject reply = new SFSObject();
                reply.putUtfString("c", command);
                if ("login".equals(command)) {
                    // Any zone name logs in here, while the real server refuses a zone it does not
                    // have.
                    reply.putUtfString("zone", request.getUtfString("zone"));
                    users.add(out);
                } else if ("join".equals(command)) {
                    rooms.add(request.getUtfString("room"));
                    reply.putUtfString("room", request.getUtfString("room"));
                } else {
                    // Extension requests are only echoed back. The real server hands them to the
                    // zone or room extension and sends whatever that answers.
                    reply.putUtfString("cmd", request.getUtfString("cmd"));
                    reply.putSFSObject("p", request.getSFSObject("p"));
                    if (request.getUtfString("room") != null) {
                        reply.putUtfString("room", request.getUtfString("room"));
                    }
                }
                send(out, reply);
            }
        } catch (IOException e) {
            users.remove(out);
        }
    }

    private static void send(DataOutputStream out, SFSObject message) throws IOException {
        byte[] frame = message.toBinary();
        synchronized (out) {
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        SmartFoxServer server = new SmartFoxServer(Integer.parseInt(args[0]));
        System.out.println("SmartFox stand-in server on localhost:" + server.getPort());
        Thread.currentThread().join();
    }
}
