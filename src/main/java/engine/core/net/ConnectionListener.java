package engine.core.net;

/**
 * 连接状态监听
 */
public interface ConnectionListener {
    /** @param state 1 连接已打开，4 连接已断开 */
    void onConnectionChanged(int state);

    /** @param code 出错的环节 */
    void onConnectionError(int code);
}
