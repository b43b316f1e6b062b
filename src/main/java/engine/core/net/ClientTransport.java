/*
 * Client side of the link: one object is the DiscoveryListener for both the device inquiry and the
 * later service search. Found devices go to a DeviceDiscoveryListener, and connectTo starts a
 * service search on the device chosen from them. servicesDiscovered stores the first connection
 * URL. The transport thread waits in open until that URL is set or close runs; both call notifyAll
 * to wake it.
 */
package engine.core.net;

import java.io.IOException;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * 客户端：搜索设备，在选中的设备上找服务，再连接
 */
public final class ClientTransport extends Transport implements DiscoveryListener {
    private final DiscoveryAgent agent;
    private final UUID uuid;
    private final DeviceDiscoveryListener discoveryListener;
    private String url;
    /**
     * Transaction ID of the running service search, or -1 when none is running.
     */
    private int searchId = -1;
    /**
     * Reset by connectTo and set when a search completes. The not-found error 5 is reported only
     * while it is false.
     */
    private boolean searchDone;

    ClientTransport(DiscoveryAgent agent, String uuid, String url, ConnectionListener cl, DataListener dl,
        DeviceDiscoveryListener ddl) {
        super(cl, dl);
        this.agent = agent;
        this.uuid = new UUID(uuid, false);
        this.url = url;
        discoveryListener = ddl;
    }

    /** 等到服务搜索给出地址，再连接 */
    synchronized StreamConnection open() throws InterruptedException {
        // Loops because wait can return early. It ends only once a URL is set or close has set
        // closed.
        while (url == null && !closed) {
            wait();
        }
        if (closed) {
            return null;
        }
        try {
            return (StreamConnection) Connector.open(url);
        } catch (IOException e) {
            // A failed connect reports code 11 and returns null, so run exits without reporting a
            // connection.
            connectionListener.onConnectionError(11);
            return null;
        }
    }

    /** 停止设备搜索和服务搜索 */
    public void cancel() {
        if (agent == null) {
            return;
        }
        agent.cancelInquiry(this);
        // Cancels the service search only while one is recorded as running.
        if (searchId >= 0) {
            agent.cancelServiceSearch(searchId);
        }
    }

    public synchronized void close() {
        cancel();
        super.close();
        // Wakes a thread parked in open so it sees closed and returns null.
        notifyAll();
    }

    public void connectTo(RemoteDevice device) {
        synchronized (this) {
            searchDone = false;
        }
        try {
            // A null attribute set asks for the default attributes. The transaction ID is kept so
            // cancel can stop the search.
            searchId = agent.searchServices(null, new UUID[] { uuid }, device, this);
        } catch (Exception e) {
            connectionListener.onConnectionError(10);
        }
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
        discoveryListener.addDevice(device);
    }

    public void inquiryCompleted(int discType) {
        // The end of the inquiry is always reported through the error callback: 12 when the
        // inquiry failed, otherwise 9.
        connectionListener.onConnectionError(discType == INQUIRY_ERROR ? 12 : 9);
    }

    public synchronized void servicesDiscovered(int transId, ServiceRecord[] records) {
        // Stops at the first record that yields a URL. Later records are ignored once url is set.
        for (int i = 0; i < records.length && url == null; i++) {
            url = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        }
        if (url == null) {
            connectionListener.onConnectionError(7);
        }
        notifyAll();
    }

    public synchronized void serviceSearchCompleted(int transId, int respCode) {
        searchId = -1;
        // Reports 5 only when no URL came back, this search has not already finished, and the
        // transport is still open.
        if (url == null && !searchDone && !closed) {
            connectionListener.onConnectionError(5);
        }
        searchDone = true;
    }
}
