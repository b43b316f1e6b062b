/*
 * Callback for one complete length-prefixed message read by a transport's reader thread.
 */
package engine.core.net;

/**
 * 收到一条完整消息
 */
public interface DataListener {
    void onDataReceived(byte[] data);
}
