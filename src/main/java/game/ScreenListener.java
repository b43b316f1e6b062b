package game;

/**
 * 来自页面的事件监听
 */
public interface ScreenListener {

    /**
     * 显示状态提示，如"正在等待客户端连接"
     */
    void showStatus(String message, int leftKey, int rightKey);

    /**
     * 显示设备列表
     * @param title 标题
     * @param deviceList 设备列表
     * @param index 当前选中的设备索引
     * @param leftKey 左键提示
     * @param rightKey 右键提示
     */
    void showDeviceList(String title, String[] deviceList, int index,
        int leftKey, int rightKey);

    /**
     * 显示提示
     * @param hint 提示文案
     */
    void showHint(String hint);

    /**
     * 显示输入消息
     * @param message 消息
     */
    void showMessage(String message);

    /**
     * 显示连接状态，0断开，1连接
     * @param state 状态
     */
    void showStateChanged(int state);
}
