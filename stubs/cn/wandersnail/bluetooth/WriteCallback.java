// Replacement for the classic-Bluetooth (SPP) library cn.wandersnail.bluetooth, which no registry
// serves: only the members that BluetoothModule calls, working on android.bluetooth.
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface WriteCallback {
    void onWrite(BluetoothDevice device, String tag, byte[] value, boolean success);
}
