/*
 * Runs the client's service search on a separate thread: it sets searchState to 2, shows a single
 * placeholder hint, then asks the client transport to connect to the selected device.
 */
package game;

import javax.bluetooth.RemoteDevice;

import engine.core.net.ClientTransport;

final class ServiceSearchTask implements Runnable {
    private final BluetoothSession owner;

    ServiceSearchTask(final BluetoothSession owner) {
        this.owner = owner;
    }

    public final void run() {
        BluetoothSession.setSearchState(owner, 2);
        BluetoothSession.setServiceUrls(owner, new String[1]);
        BluetoothSession.getServiceUrls(owner)[0] = "正在查找服务...";

        ((ClientTransport) (BluetoothSession.getTransport(owner)))
            .connectTo((RemoteDevice) (BluetoothSession.getDevices(owner)
                .elementAt(BluetoothSession.getSelectedIndex(owner))));
    }
}
