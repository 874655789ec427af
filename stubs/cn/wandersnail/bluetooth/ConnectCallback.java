// Replacement for the classic-Bluetooth (SPP) library cn.wandersnail.bluetooth, which no registry
// serves: only the members that BluetoothModule calls, working on android.bluetooth.
package cn.wandersnail.bluetooth;

public interface ConnectCallback {
    void onSuccess();

    void onFail(String mac, Throwable err);
}
