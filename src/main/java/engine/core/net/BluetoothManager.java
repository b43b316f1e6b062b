/*
 * Sets up JSR-82 serial links through one lazily created shared instance. startServer makes the
 * device discoverable, registers a service and builds a server transport. startClient builds a
 * client transport and begins a device inquiry unless a URL is given. Both report problems through
 * onConnectionError with a numeric code and still build their transport, so the accessors return
 * an object even after a failure. Neither method starts the transport's thread.
 */
package engine.core.net;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * 蓝牙连接的建立（JSR-82）
 */
public final class BluetoothManager {
    private static BluetoothManager instance;
    /** 服务的 UUID；客户端按它找服务 */
    private String uuid = "f0e0d0c0b0a090807060504030201000";
    private Transport server;
    private ClientTransport client;

    public static synchronized BluetoothManager getInstance() {
        if (instance == null) {
            instance = new BluetoothManager();
        }
        return instance;
    }

    /** 本机可被发现，登记服务，等待客户端 */
    public void startServer(String uuid, ConnectionListener cl, DataListener dl) {
        this.uuid = uuid;
        StreamConnectionNotifier notifier = null;
        LocalDevice local = localDevice(cl);
        if (local != null) {
            try {
                local.setDiscoverable(DiscoveryAgent.GIAC);
                // Registers a serial-port service under the given UUID. If this throws, notifier
                // stays null, and the server transport's open then returns null without a second
                // report.
                notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + uuid + ";name=mahjong");
            } catch (Exception e) {
                cl.onConnectionError(10);
            }
        }
        server = new ServerTransport(notifier, cl, dl);
    }

    public Transport serverTransport() {
        return server;
    }

    /**
     * 开始搜索设备；url 不为空时直接连接该地址
     */
    public void startClient(String url, ConnectionListener cl, DataListener dl, DeviceDiscoveryListener ddl) {
        LocalDevice local = localDevice(cl);
        DiscoveryAgent agent = local == null ? null : local.getDiscoveryAgent();
        client = new ClientTransport(agent, uuid, url, cl, dl, ddl);
        // With a known url no inquiry runs, and the client connects straight to that address once
        // its thread starts.
        if (agent != null && url == null) {
            try {
                agent.startInquiry(DiscoveryAgent.GIAC, client);
            } catch (BluetoothStateException e) {
                cl.onConnectionError(12);
            }
        }
    }

    public ClientTransport clientTransport() {
        return client;
    }

    /**
     * Reports code 0 for a Bluetooth state error and code 2 for any other failure, then returns
     * null. Callers must handle a missing device.
     */
    private static LocalDevice localDevice(ConnectionListener cl) {
        try {
            return LocalDevice.getLocalDevice();
        } catch (BluetoothStateException e) {
            cl.onConnectionError(0);
        } catch (Throwable e) {
            cl.onConnectionError(2);
        }
        return null;
    }
}
