/*
 * Runs one Bluetooth link as a small state machine that the screen's paint loop polls. Transport
 * callbacks for connection changes and errors mostly set a status text and a pending state in
 * nextState. advanceState later moves that pending state into state, so the change takes effect on
 * the caller's thread. paint draws the current state through the ScreenListener, and in most
 * states it also reads the current key code, so input is handled once per painted frame. A role of
 * -1 listens as a server and any other role searches as a client; ServiceSearchTask reaches the
 * private fields through the static accessors at the end.
 */
package game;

import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Graphics;

import engine.core.net.BluetoothManager;
import engine.core.net.ClientTransport;
import engine.core.net.ConnectionListener;
import engine.core.net.DataListener;
import engine.core.net.DeviceDiscoveryListener;
import engine.core.net.Transport;
import engine.core.ui.Display2;

/**
 * 交互式蓝牙会话
 */
public final class BluetoothSession
    implements ConnectionListener, DataListener, DeviceDiscoveryListener {

    /**
     * 就绪状态，等待用户发起连接
     */
    private static final int S_READY = 0;

    /**
     * 连接已建立
     */
    private static final int S_CONNECTED = 1;

    /**
     * 出错状态
     */
    private static final int S_ERROR = 2;

    /**
     * 监听状态，服务器端等待客户端接入
     */
    private static final int S_LISTENING = 3;

    /**
     * 设备搜索状态，客户端搜索并选择设备
     */
    private static final int S_INQUIRING_DEVICE = 4;

    /**
     * 当前蓝牙连接
     */
    private Transport transport;

    /**
     * Current screen state, one of the S_ constants; advanceState, disconnect and resetState write
     * it.
     */
    private int state;
    /**
     * connect treats -1 as server and every other value as client, while resetState and
     * onConnectionError act only on -1 and -2.
     */
    private int role;
    private int flag;

    private String statusText;

    private ScreenListener listener = null;

    /**
     * Labels for the device list, parallel to devices: addDevice fills them with Bluetooth
     * addresses, and error code 9 overwrites them with friendly names.
     */
    private String[] deviceAddresses;
    /**
     * Hint lines for the list screen, of which only element 0 is shown; ServiceSearchTask sets it,
     * and leaving service search clears it.
     */
    private String[] serviceUrls;
    /**
     * RemoteDevice objects in the order they were found; resetState creates a new Vector for the
     * client role.
     */
    private Vector devices;

    private int selectedIndex;

    /**
     * 状态机待执行切换
     */
    private int nextState;
    private int prevState;
    /**
     * Client search phase: 1 while device inquiry runs, 0 once the list can be used, and 2 while
     * ServiceSearchTask looks for services on the chosen device.
     */
    private int searchState;

    /**
     * 会话构造器
     * @param role 角色，-1为服务器端，-2为客户端
     * @param listener 监听器
     * @param flag 附加标志
     */
    public BluetoothSession(int role, ScreenListener listener, int flag) {
        statusText = "";
        transport = null;
        searchState = 0;
        this.deviceAddresses = null;

        this.listener = listener;

        // No transition is pending at start; resetState below sets state to S_READY directly.
        nextState = -1;
        prevState = -1;
        this.role = role;
        this.flag = flag;
        resetState();
    }

    /**
     * 初始化会话状态
     */
    private void resetState() {
        // Clears the shared GameScreen message flags so a new session does not carry over an
        // earlier one's partial message.
        GameScreen.partsReady = false;
        GameScreen.messageChunks = 0;
        GameScreen.collecting = false;
        GameScreen.partIndex = 0;
        GameScreen.messageComplete = false;
        state = S_READY;

        // Only the client role gets a fresh empty device list, and searchState 1 makes the list
        // screen show the searching text.
        if (role == -2) {
            devices = new Vector(5, 5);
            deviceAddresses = null;
            selectedIndex = 0;
            serviceUrls = null;
            searchState = 1;
            transport = null;
        }
    }

    /**
     * 执行连接
     * 在客户端角色，开始搜索远程蓝牙设备
     * 在服务器端角色，等待客户端连接
     */
    public final void connect() {
        // resetState writes state directly, so the session is S_READY until the nextState set
        // below is applied.
        resetState();

        if (role == -1) {
            nextState = S_LISTENING;

            statusText = "正在等待客户端连接...";

            // The session registers itself as both the connection listener and the data listener.
            BluetoothManager.getInstance().startServer(
                "f0e0d0c0b0a090807060504030201000", this, this);

            // The transport is fetched after startServer has been called, and is then started.
            transport = BluetoothManager.getInstance().serverTransport();
            transport.start();
        } else {
            nextState = S_INQUIRING_DEVICE;

            searchState = 1;
            // For the client, the session also serves as the device discovery listener, the third
            // argument.
            BluetoothManager.getInstance().startClient(
                null, this, this, this);

            transport = BluetoothManager.getInstance().clientTransport();
            transport.start();
        }
    }

    /**
     * 断开已建立的连接
     */
    public final void disconnect() {
        // The null check lets disconnect be called more than once without failing.
        if (transport != null) {
            transport.close();
            transport = null;
        }

        // state is written directly and nextState is left alone, so any pending transition still
        // applies on the next advanceState.
        state = S_READY;
        GameScreen.networkState = 0;
        GameScreen.messageComplete = false;
        GameScreen.messageReady = false;
    }

    /**
     * 推进状态机转换
     */
    public final void advanceState() {
        // A negative nextState means nothing is pending; each pending value is applied once and
        // then reset to -1.
        if (nextState < 0) {
            return;
        }

        prevState = state;
        state = nextState;
        nextState = -1;

        // Entering S_READY through a pending transition reinitialises the session the same way the
        // constructor does.
        switch (state) {
        case S_READY:
            resetState();
            break;
        }
    }

    /**
     * 绘制屏幕
     * @param g 画笔
     */
    public final void paint(Graphics g) {
        // The helper for each state also reads keys; S_CONNECTED only shows the status set by
        // onConnectionChanged.
        switch (state) {
        case S_READY:
            paintWaitingUI();
            break;

        case S_CONNECTED:
            listener.showStatus(statusText, -1, -1);
            break;

        case S_ERROR:
            paintErrorUI();
            break;

        case S_LISTENING:
            paintListeningUI();
            break;

        case S_INQUIRING_DEVICE:
            paintSelectingDeviceUI();
            break;
        }
    }

    /**
     * 处理设备列表界面的按键
     */
    private void handleKey() {
        // 数字键直接选择设备
        if (GameScreen.passThrough(Display2.keyCode) >= 1
            && GameScreen.passThrough(Display2.keyCode) <= 20
            && GameScreen.passThrough(Display2.keyCode) <= devices.size()) {
            // Keys 1 to 20 map to indices 0 to 19; key 3 selects the third device, if one was
            // found.
            selectedIndex = GameScreen.passThrough(Display2.keyCode) - 1;
        }

        // With the list ready, -7 cancels inquiry, closes the link and leaves through
        // changeState(64); the session returns to S_READY on the next advanceState even if closing
        // throws.
        switch (GameScreen.passThrough(Display2.keyCode)) {
        case -7:
            if (searchState == 0) {
                try {
                    ((ClientTransport) (transport)).cancel();
                    transport.close();
                    GameScreen.changeState(64);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                nextState = S_READY;
                return;
            }
            break;
        // The effect of -6 depends on the phase: during inquiry it cancels, with devices listed it
        // starts the service search, and during service search it goes back to the list.
        case -6:
            if (searchState == 1) {
                ((ClientTransport) (transport)).cancel();
                return;
            }
            if (searchState == 0 && devices.size() > 0) {
                // ServiceSearchTask runs on its own thread so that connectTo does not run on the
                // paint thread.
                new Thread(new ServiceSearchTask(this)).start();
                return;
            }
            if (searchState == 2) {
                searchState = 0;
                serviceUrls = null;
                return;
            }
            break;

        // -2 and -1 move the selection down and up within 0..size-1; with 3 devices the index
        // stops at 2.
        case -2:
            if (selectedIndex < devices.size() - 1) {
                selectedIndex++;
            }
            break;
        case -1:
            if (selectedIndex > 0) {
                selectedIndex--;
            }
            break;
        }
    }

    /**
     * 绘制等待用户选择待连接设备的界面
     */
    private void paintSelectingDeviceUI() {
        String message;
        int leftKey = -1;
        int rightKey = -1;

        if (searchState == 1) {
            message = "正在搜索设备";
        } else {
            if (devices.size() == 0) {
                message = "没有发现蓝牙设备";
            } else {
                message = "设备列表";
            }
        }

        // Hint codes given to the listener: left 3 while inquiry or service search runs, left 5
        // only when there is a device to choose, and right 4 once inquiry is over.
        if (searchState == 1 || searchState == 2) {
            leftKey = 3;
        }

        if (searchState == 0) {
            if (devices.size() > 0) {
                leftKey = 5;
            }
            rightKey = 4;
        }

        // deviceAddresses is still null here if no device has been added.
        listener.showDeviceList(message, deviceAddresses, selectedIndex,
            leftKey, rightKey);

        if (serviceUrls != null && serviceUrls.length > 0) {
            listener.showHint(serviceUrls[0]);
        }
        // Keys are handled after drawing, so a changed selection shows on the next frame.
        handleKey();
    }

    /**
     * 绘制就绪界面，等待用户发起连接
     */
    private void paintWaitingUI() {
        // The server shows left hint 1 and the client left hint 2; -6 starts connect from this
        // screen.
        listener.showStatus(
            role == -1 ? "服务器就绪" : "客户端就绪", role == -1 ? 1 : 2, -1);

        switch (GameScreen.passThrough(Display2.keyCode)) {
        case -6:
            connect();
            break;
        }
    }


    /**
     * 绘制错误提示界面
     */
    private void paintErrorUI() {
        // Only -7 leaves the error screen, by disconnecting and changing state to 64.
        listener.showStatus(statusText, -1, 4);

        switch (GameScreen.passThrough(Display2.keyCode)) {
        case -7:
            disconnect();
            GameScreen.changeState(64);
            break;
        }
    }

    /**
     * 处理消息
     * @param data 数据
     */
    public final void onDataReceived(byte[] data) {
        try {
            // Decodes as UTF-8, the same encoding sendText uses; a decoding failure is only
            // logged.
            String mes = new String(data, "UTF-8");
            listener.showMessage(mes);
        } catch (Exception e) {
            System.out.println("rec data err:" + role);
            e.printStackTrace();
        }
    }

    /**
     * 连接状态改变事件
     * @param newState 1 连接已打开，4 连接已断开
     */
    public final void onConnectionChanged(int newState) {
        // Codes other than 1 and 4 are ignored; the listener hears about the change at once, while
        // the state change waits for advanceState.
        if (newState == 1) {
            statusText = "连接成功";
            nextState = S_CONNECTED;

            listener.showStateChanged(1);
        } else if (newState == 4) {
            statusText = "连接中断";
            nextState = S_ERROR;

            listener.showStateChanged(0);

        }
    }

    /**
     * 运行时错误
     * @param err 错误类型
     */
    public final void onConnectionError(final int err) {
        // Server codes 0, 2, 10 and 11 lead to S_ERROR with a message; any other code puts the
        // session back to listening.
        if (role == -1) {
            switch (err) {
            case 0:
                statusText = "开启蓝牙失败，请确保您的蓝牙已开启";
                nextState = S_ERROR;
                break;
            case 2:
                statusText = "您的手机不支持蓝牙连接";
                nextState = S_ERROR;
                break;
            case 10:
                statusText = "开启蓝牙服务失败";
                nextState = S_ERROR;
                break;
            case 11:
                statusText = "创建IO流失败";
                System.out.println("创建IO流失败");
                nextState = S_ERROR;
                break;
            default:
                statusText = "正在等待客户端接入";
                nextState = S_LISTENING;
            }
        }

        // For the client, code 9 marks the end of inquiry and is not an error; other unlisted
        // codes change nothing except searchState.
        if (role == -2) {
            switch (err) {
            case 0:
                statusText = "开启蓝牙失败，请确保您的蓝牙已开启";
                nextState = S_ERROR;
                break;
            case 2:
                statusText = "您的手机不支持蓝牙连接";
                nextState = S_ERROR;
                break;
            case 5:
                statusText = "没有发现相关服务，连接失败";
                nextState = S_ERROR;
                break;
            case 10:
                statusText = "启动服务搜索错误";
                nextState = S_ERROR;
                break;
            case 12:
                statusText = "启动设备搜索错误";
                nextState = S_ERROR;
                break;
            case 7:
                statusText = "服务中没有发现可用的url";
                nextState = S_ERROR;
                break;
            case 11:
                statusText = "创建IO流失败";
                nextState = S_ERROR;
                break;
            case 9:
                // 设备搜索结束，换用设备名称显示
                searchState = 0;
                try {
                    // Replaces each address label in place with the name obtained by
                    // getFriendlyName(false), which does not force a new query to the device; when
                    // no device was found, the loop does not run.
                    for (int i = 0; i < devices.size(); i++) {
                        deviceAddresses[i] =
                            ((RemoteDevice) devices.elementAt(i))
                            .getFriendlyName(false);
                    }
                } catch (Exception e) {
                    System.out.println("add device error!");
                    e.printStackTrace();
                }
                break;
            default:
                break;
            }
            // Every client callback, error or not, ends the search phase so the list screen leaves
            // its searching view.
            searchState = 0;
        }
    }

    /**
     * 绘制监听界面
     */
    private void paintListeningUI() {
        // -6 on the listening screen disconnects and leaves through changeState(64).
        listener.showStatus(statusText, 3, -1);

        switch (GameScreen.passThrough(Display2.keyCode)) {
        case -6:
            disconnect();
            GameScreen.changeState(64);
            break;
        }
    }

    /**
     * 获得当前状态
     * @return 状态
     */
    public final int getState() {
        return state;
    }

    /**
     * 发送信息
     * @param mes 消息
     */
    public final void sendText(String mes) {
        // Outside S_CONNECTED the text is dropped without any notice.
        if (state == S_CONNECTED) {
            try {
                transport.send(mes.getBytes("UTF-8"));
            } catch (Exception e) {
                System.out.println("send data error!");
                e.printStackTrace();
            }
        }
    }

    /**
     * 添加发现的设备
     * @param device 设备
     */
    public final void addDevice(RemoteDevice device) {
        // The label array is rebuilt in full for each new device; a null address falls back to the
        // index as text, for example "2" for the third device.
        devices.addElement(device);
        try {
            deviceAddresses = new String[devices.size()];
            for (int i = 0; i < devices.size(); i++) {
                deviceAddresses[i] = ((RemoteDevice) (devices.elementAt(i)))
                    .getBluetoothAddress();
                if (deviceAddresses[i] == null) {
                    deviceAddresses[i] = "" + i;
                }
            }
        } catch (Exception e) {
            System.out.println("add device error!");
            e.printStackTrace();
        }
    }

    /**
     * ServiceSearchTask calls this with 2 to mark service search as running.
     */
    static int setSearchState(final BluetoothSession instance, final int value) {
        return instance.searchState = value;
    }

    /**
     * These static accessors give ServiceSearchTask the private fields; getServiceUrls returns the
     * field itself, so a write to its elements changes the hint on the list screen.
     */
    static String[] setServiceUrls(
        final BluetoothSession instance, final String[] value) {
        return instance.serviceUrls = value;
    }

    static String[] getServiceUrls(final BluetoothSession instance) {
        return instance.serviceUrls;
    }
    static int getSelectedIndex(final BluetoothSession instance) {
        return instance.selectedIndex;
    }
    static Vector getDevices(final BluetoothSession instance) {
        return instance.devices;
    }
    static Transport getTransport(final BluetoothSession instance) {
        return instance.transport;
    }
}
