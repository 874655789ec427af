// Replacement for the classic-Bluetooth (SPP) library cn.wandersnail.bluetooth, which no registry
// serves: only the members that BluetoothModule calls, working on android.bluetooth.
package cn.wandersnail.bluetooth;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One per process: the adapter, discovery and the connections, kept per (mac, uuid) in the order
 * made.
 */
@SuppressLint("MissingPermission")
public class BTManager {
    private static BTManager instance;
    private final List<DiscoveryListener> discoveryListeners = new CopyOnWriteArrayList<>();
    private final Map<List<Object>, Connection> connections = new LinkedHashMap<>();
    private Application application;
    private BluetoothAdapter adapter;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                for (DiscoveryListener listener : discoveryListeners) listener.onDiscoveryStart();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                for (DiscoveryListener listener : discoveryListeners) listener.onDiscoveryStop();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                for (DiscoveryListener listener : discoveryListeners) listener.onDeviceFound(device, rssi);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                if (device == null || bondState == BluetoothDevice.BOND_NONE) return;
                for (Connection connection : snapshot()) {
                    if (connection.device.equals(device)) {
                        connection.notifyState(bondState == BluetoothDevice.BOND_BONDING ? 2 : 3);
                    }
                }
            }
        }
    };

    public static synchronized BTManager getInstance() {
        if (instance == null) instance = new BTManager();
        return instance;
    }

    public boolean isInitialized() {
        return application != null;
    }

    public synchronized void initialize(Application application) {
        this.application = application;
        adapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        application.registerReceiver(receiver, filter);
    }

    /**
     * Null where the device has no Bluetooth.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return adapter;
    }

    public boolean isBluetoothOn() {
        return adapter != null && adapter.isEnabled();
    }

    public void addDiscoveryListener(DiscoveryListener listener) {
        if (!discoveryListeners.contains(listener)) discoveryListeners.add(listener);
    }

    public void removeDiscoveryListener(DiscoveryListener listener) {
        discoveryListeners.remove(listener);
    }

    public void startDiscovery() {
        if (adapter == null || !adapter.startDiscovery()) {
            for (DiscoveryListener listener : discoveryListeners) {
                listener.onDiscoveryError(1, "discovery could not be started");
            }
        }
    }

    public void stopDiscovery() {
        if (adapter != null) adapter.cancelDiscovery();
    }

    public boolean isDiscovering() {
        return adapter != null && adapter.isDiscovering();
    }

    public int getBondState(String mac) {
        BluetoothDevice device = remoteDevice(mac);
        return device == null ? BluetoothDevice.BOND_NONE : device.getBondState();
    }

    public boolean createBond(String mac) {
        BluetoothDevice device = remoteDevice(mac);
        return device != null && device.createBond();
    }

    /**
     * BluetoothDevice.removeBond is hidden, so it is called by reflection.
     */
    public boolean removeBond(String mac) {
        BluetoothDevice device = remoteDevice(mac);
        try {
            return device != null && (Boolean) device.getClass().getMethod("removeBond").invoke(device);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /**
     * Returns the open connection for the pair, or a new one; null where none can be made.
     */
    public synchronized Connection createConnection(String mac, UUIDWrapper uuid, EventObserver observer) {
        BluetoothDevice device = remoteDevice(mac);
        if (device == null) return null;
        Connection connection = connections.get(key(mac, uuid));
        if (connection == null) {
            connection = new Connection(device, uuid, observer);
            connections.put(key(mac, uuid), connection);
        }
        return connection;
    }

    public synchronized Connection getConnection(String mac, UUIDWrapper uuid) {
        return connections.get(key(mac, uuid));
    }

    public synchronized void releaseConnection(String mac, UUIDWrapper uuid) {
        Connection connection = connections.remove(key(mac, uuid));
        if (connection != null) connection.release();
    }

    public synchronized void releaseAllConnections() {
        for (Connection connection : snapshot()) connection.release();
        connections.clear();
    }

    public synchronized Connection getFirstConnection() {
        List<Connection> all = snapshot();
        return all.isEmpty() ? null : all.get(0);
    }

    public synchronized Connection getLastConnection() {
        List<Connection> all = snapshot();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private synchronized List<Connection> snapshot() {
        return new ArrayList<>(connections.values());
    }

    private static List<Object> key(String mac, UUIDWrapper uuid) {
        return List.of(mac, uuid);
    }

    private BluetoothDevice remoteDevice(String mac) {
        return adapter != null && BluetoothAdapter.checkBluetoothAddress(mac) ? adapter.getRemoteDevice(mac) : null;
    }
}
