/*
 * Connects a TCP socket and exchanges text messages that each end with a zero byte. connect opens
 * the socket, starts a reader task on a two-thread scheduler and schedules heartbeat every 10
 * seconds. The reader splits the stream at zero bytes, passes each message to the delegate and
 * records lastReceiveTime; send adds the zero byte and records lastSendTime. heartbeat compares
 * both times to send empty messages or to disconnect. disconnect closes the streams and reports to
 * the delegate once per connection, guarded by connected; release also stops the threads.
 */
package cn.belrelin.lib.socket;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SocketClient implements ISocketDelegate
{
    /**
     * A message longer than this gets no end: when 102400 bytes arrive without a zero,
     * bufferOffset wraps to 0 and the message's start is overwritten.
     */
    private final int BufferSize = 1024 * 100;
	private int luaHandler = 0;
	
	private ISocketDelegate delegate;
	private Socket socket;
	private OutputStream os;
	private PrintWriter pw;
	private InputStream is;
	private byte[] buffer;
	private ScheduledExecutorService threadExecutor = Executors.newScheduledThreadPool(2);

	private int bufferOffset;
	private String ip;
	private int port;
	/**
	 * Volatile because the reader, the heartbeat and callers each run on their own threads.
	 */
	private volatile boolean connected;
    private ScheduledFuture<?> futureHeartbeat;


  public boolean isConnected(){
    return connected;
  }

    /**
     * With a null delegate the client reports to itself, and its own callbacks do nothing.
     */
    public SocketClient(ISocketDelegate deg) {
		this.delegate = deg;
		if (deg == null)
			this.delegate = this;
        buffer = new byte[BufferSize];
		bufferOffset = 0;
		connected = false;
	}


	public void setLuaHandler(int handler) {
		luaHandler = handler;
	}

	public boolean connect(String ip, int port) {

		this.ip = ip;
		this.port = port;

		try 
		{
			// Closes any earlier connection first, which reports onDisconnected("") for it.
			this.disconnect();
			// Blocks until connected; on failure the exception reaches the catch below, the
			// delegate gets its message and connect returns false.
			socket = new Socket(ip, port);
			connected = true;
			os = socket.getOutputStream();
			pw = new PrintWriter(os);
			is = socket.getInputStream();
            lastReceiveTime = now();
            lastSendTime = lastReceiveTime;
            // A message the earlier connection left unfinished is dropped, not put before the first
            // message of this one.
            bufferOffset = 0;
            startRead();
            // First run comes 10 s after connecting, then one every 10 s.
            futureHeartbeat = threadExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    heartbeat();
                }
            },HEARTBEAT_INTERVAL_SECONDS, HEARTBEAT_INTERVAL_SECONDS, TimeUnit.SECONDS);
            delegate.onConnected();
			return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			delegate.onDisconnected(e.getMessage());
			return false;
		}
	}

    private static final int HEARTBEAT_INTERVAL_SECONDS = 10;

    private static final long HEARTBEAT_TIMEOUT = 25 * 1000;
    /**
     * 9000 ms, one second under the interval, so a run 10 s after the last send always finds
     * diffSend above it and sends.
     */
    private static final long HEARTBEAT_SEND_INTERVAL = (HEARTBEAT_INTERVAL_SECONDS - 1) * 1000;
    /**
     * Example: nothing received for 26 s but a send 10 s ago gives a disconnect; a last send 22 s
     * ago gives instead an empty send, so a later run can disconnect.
     */
    private static final long HEARTBEAT_RESUME_THRESHOLD = 21 * 1000;

    private volatile long lastReceiveTime;
    private volatile long lastSendTime;


    private long now(){
        return new Date().getTime();
    }

	private void startRead() {
		// Each reader keeps to its own connection's socket and stream, so a reader left from an
		// earlier connection never reads from, or closes, a newer one.
		final Socket readSocket = socket;
		final InputStream in = is;
		threadExecutor.execute(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					// Reads one byte at a time at bufferOffset; read returns -1 when the peer ends
					// the stream, which leaves the loop.
					while(in.read(buffer, bufferOffset, 1) == 1) 
					{
						// The bytes before the zero are decoded with the platform default charset;
						// a zero with nothing before it is reported as "". Only a finished message
						// updates lastReceiveTime.
						if(buffer[bufferOffset] == 0)
						{
                            if (bufferOffset != 0) {
                                delegate.onReceiveMSG(new String(buffer, 0, bufferOffset));
                                bufferOffset = 0;
                            } else {

                                delegate.onReceiveMSG("");
                            }
                            lastReceiveTime = now();
						}
						else
						{
							bufferOffset += 1;
							if(bufferOffset == BufferSize)
                                bufferOffset = 0;
						}
					}
					
					// End of stream from the peer closes and reports the connection.
					disconnect();
				} 
				catch (SocketException e)
				{
					// Closed by disconnect, or reset by the peer: a reset of the current connection
					// closes the client and reports the disconnect at once.
					if (readSocket == socket)
						disconnect();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					return;
				}
				
			}
		});
	}

	public void disconnect() {
		// The connected check makes closing and onDisconnected happen once, even when the reader
		// and heartbeat both call this.
		if (connected) {
			connected = false;
            futureHeartbeat.cancel(true);
			try {
				pw.close();
				os.close();
				is.close();
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			delegate.onDisconnected("");
		}
	}

	/** Disconnects and ends the client's threads, for a client that is not used again. */
	public void release() {
		disconnect();
		// After shutdownNow the scheduler refuses new tasks, so a later connect fails in its catch
		// and returns false.
		threadExecutor.shutdownNow();
	}

	public void send(String msg) {
        // PrintWriter turns write failures into no exception, so lastSendTime is updated even when
        // the bytes were not sent.
        pw.print(msg + '\0');
        pw.flush();
        lastSendTime = now();
	}

    private void heartbeat() {
        long now = now();

        long diff = now - lastReceiveTime;
        long diffSend = now - lastSendTime;

        // Time out only when a send happened recently, so the silence is measured against a peer
        // that has had a message to answer.
        if(diff > HEARTBEAT_TIMEOUT && diffSend < HEARTBEAT_RESUME_THRESHOLD) {
            disconnect();
            return;
        }

        if (!connected)
          return;

        // send an empty heartbeat when nothing was sent or received within the send interval
        if(diffSend > HEARTBEAT_SEND_INTERVAL || diff > HEARTBEAT_SEND_INTERVAL) {
            send("");

        }
    }



	/**
	 * No-op callbacks, used when the client is its own delegate.
	 */
	@Override
	public void onReceiveMSG(String MSG)
	{

	}


	@Override
	public void onConnected() 
    {
	}


	@Override
	public void onDisconnected(String errorMsg) 
	{
	}
}
