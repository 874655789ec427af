/*
 * Callbacks that report a device's bonding as it starts, succeeds, fails or is removed.
 */
package cn.torrelix.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * 配对状态回调
 */
public interface BondCallback {
    void startBond(BluetoothDevice device);

    void BondSuccess(BluetoothDevice device);

    void BondFailed(BluetoothDevice device);

    void BondRemoved(BluetoothDevice device);
}
