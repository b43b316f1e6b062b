/*
 * Receives each remote device found during a client inquiry, one call per device.
 */
package engine.core.net;

import javax.bluetooth.RemoteDevice;

/**
 * 设备搜索中发现一台设备
 */
public interface DeviceDiscoveryListener {
    void addDevice(RemoteDevice device);
}
