/*
 * Server side: the reader thread blocks in acceptAndOpen until one client connects. close first
 * sets closed through the base class, then closes the notifier to end that wait. The resulting
 * IOException is therefore not reported.
 */
package engine.core.net;

import java.io.IOException;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * 服务器端：等待一个客户端接入
 */
final class ServerTransport extends Transport {
    private final StreamConnectionNotifier notifier;

    ServerTransport(StreamConnectionNotifier notifier, ConnectionListener cl, DataListener dl) {
        super(cl, dl);
        this.notifier = notifier;
    }

    StreamConnection open() {
        // Null when registering the service failed. That error was already reported, so the thread
        // just exits.
        if (notifier == null) {
            return null;
        }
        try {
            return notifier.acceptAndOpen();
        } catch (IOException e) {
            if (!closed) {
                connectionListener.onConnectionError(11);
            }
            return null;
        }
    }

    public void close() {
        super.close();
        try {
            if (notifier != null) {
                notifier.close();
            }
        } catch (IOException e) {
        }
    }
}
