// Replacement for the classic-Bluetooth (SPP) library cn.wandersnail.bluetooth, which no registry
// serves: only the members that BluetoothModule calls, working on android.bluetooth.
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Discovery events, delivered on the main thread.
 */
public interface DiscoveryListener {
    void onDiscoveryStart();

    void onDiscoveryStop();

    void onDeviceFound(BluetoothDevice device, int rssi);

    void onDiscoveryError(int errorCode, String message);
}
