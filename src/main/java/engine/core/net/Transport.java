/*
 * Runs one connection on its own thread. start launches run, which calls the subclass's open,
 * opens the data streams, reports state 1, and then reads messages until closed or an error. Each
 * message is a 4-byte big-endian length followed by that many bytes; send writes the same framing.
 * close sets closed first, so exceptions caused by shutting the streams are not reported as a
 * disconnect.
 */
package engine.core.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * 一条蓝牙串口连接：每条消息前写4字节长度，收齐后整条交给 DataListener
 */
public abstract class Transport implements Runnable {
    final ConnectionListener connectionListener;
    final DataListener dataListener;
    private StreamConnection connection;
    private DataInputStream in;
    private DataOutputStream out;
    /**
     * Volatile because close runs on another thread than the reader loop that checks it.
     */
    volatile boolean closed;

    Transport(ConnectionListener connectionListener, DataListener dataListener) {
        this.connectionListener = connectionListener;
        this.dataListener = dataListener;
    }

    public void start() {
        new Thread(this).start();
    }

    /** 建立连接，失败时已报告错误并返回 null */
    abstract StreamConnection open() throws InterruptedException;

    public final void run() {
        try {
            StreamConnection c = open();
            // close may have run while open was blocking. In that case the new connection is
            // dropped without reporting.
            if (c == null || closed) {
                return;
            }
            try {
                // Kept so close can shut the connection as well as its streams.
                connection = c;
                in = c.openDataInputStream();
                out = c.openDataOutputStream();
            } catch (IOException e) {
                connectionListener.onConnectionError(11);
                return;
            }
            connectionListener.onConnectionChanged(1);
            while (!closed) {
                // readInt yields the length prefix written by send. readFully then blocks until
                // the whole body has arrived.
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                dataListener.onDataReceived(data);
            }
        } catch (Exception e) {
            if (!closed) {
                // Any read failure, including end of stream, ends the loop. It is reported as
                // state 4 unless close caused it.
                connectionListener.onConnectionChanged(4);
            }
        }
    }

    /**
     * Synchronized so two senders cannot interleave one message's length with another message's
     * body. Call only after state 1 has been reported, because out is set just before that.
     */
    public synchronized void send(byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    public void close() {
        closed = true;
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
    }
}
