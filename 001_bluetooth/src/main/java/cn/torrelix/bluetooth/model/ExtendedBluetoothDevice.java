/*
 * Holds a device's name and address, read once from the BluetoothDevice, plus a signal strength
 * set later, for fastjson to serialize for the page.
 */
package cn.torrelix.bluetooth.model;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * 返回给js的蓝牙设备：{"name":…,"address":…,"rssi":…}
 */
@JSONType(orders = {"name", "address", "rssi"})
public class ExtendedBluetoothDevice {
    private final String name;
    private final String address;
    // The constructor never sets this, so it reads 0 until setRssi is called.
    private int rssi;

    @SuppressLint("MissingPermission")
    public ExtendedBluetoothDevice(BluetoothDevice device) {
        // May be null for an unnamed device, and fastjson then leaves the name key out.
        name = device.getName();
        address = device.getAddress();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
