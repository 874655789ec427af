// Replacement for the classic-Bluetooth (SPP) library cn.wandersnail.bluetooth, which no registry
// serves: only the members that BluetoothModule calls, working on android.bluetooth.
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Events of a connection, delivered on the main thread.
 */
public interface EventObserver {
    void onRead(BluetoothDevice device, UUIDWrapper uuid, byte[] value);

    /**
     * 0 disconnected, 1 connecting, 2 pairing, 3 paired, 4 connected, 5 released.
     */
    void onConnectionStateChanged(BluetoothDevice device, UUIDWrapper uuid, int state);

    /**
     * Gets the outcome of a write that was given no WriteCallback.
     */
    void onWrite(BluetoothDevice device, UUIDWrapper uuid, String tag, byte[] value, boolean success);
}
