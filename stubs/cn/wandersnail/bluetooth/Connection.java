// Replacement for the classic-Bluetooth (SPP) library cn.wandersnail.bluetooth, which no registry
// serves: only the members that BluetoothModule calls, working on android.bluetooth.
package cn.wandersnail.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One RFCOMM connection to a remote device. Socket work runs off the main thread; every callback is
 * posted to the main thread.
 */
public class Connection {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "bt-write");
        thread.setDaemon(true);
        return thread;
    });
    final BluetoothDevice device;
    final UUIDWrapper uuid;
    private final EventObserver observer;
    private volatile BluetoothSocket socket;
    private volatile boolean connected;
    private volatile boolean released;

    Connection(BluetoothDevice device, UUIDWrapper uuid, EventObserver observer) {
        this.device = device;
        this.uuid = uuid;
        this.observer = observer;
    }

    /**
     * Opens the socket, answers the callback, then hands everything the device sends to onRead
     * until the socket fails or closes.
     */
    @SuppressLint("MissingPermission")
    public void connect(ConnectCallback callback) {
        if (connected) {
            mainHandler.post(callback::onSuccess);
            return;
        }
        notifyState(1);
        Thread reader = new Thread(() -> {
            InputStream in;
            try {
                socket = device.createRfcommSocketToServiceRecord(uuid.uuid);
                socket.connect();
                in = socket.getInputStream();
            } catch (IOException | SecurityException e) {
                close();
                mainHandler.post(() -> callback.onFail(device.getAddress(), e));
                notifyState(0);
                return;
            }
            connected = true;
            mainHandler.post(callback::onSuccess);
            notifyState(4);
            try {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) >= 0 && !released; ) {
                    byte[] value = Arrays.copyOf(buffer, n);
                    mainHandler.post(() -> observer.onRead(device, uuid, value));
                }
            } catch (IOException ignored) {
                // the socket failed or was closed
            }
            connected = false;
            if (!released) {
                close();
                notifyState(0);
            }
        }, "bt-read");
        reader.setDaemon(true);
        reader.start();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * Writes in order; the outcome goes to the callback, or to the observer's onWrite without one.
     */
    public void write(String tag, byte[] value, WriteCallback callback) {
        writer.execute(() -> {
            boolean success = false;
            if (connected) {
                try {
                    OutputStream out = socket.getOutputStream();
                    out.write(value);
                    out.flush();
                    success = true;
                } catch (IOException ignored) {
                    // reported as a failed write
                }
            }
            boolean result = success;
            mainHandler.post(() -> {
                if (callback != null) {
                    callback.onWrite(device, tag, value, result);
                } else {
                    observer.onWrite(device, uuid, tag, value, result);
                }
            });
        });
    }

    void release() {
        if (released) return;
        released = true;
        connected = false;
        close();
        notifyState(5);
    }

    void notifyState(int state) {
        mainHandler.post(() -> observer.onConnectionStateChanged(device, uuid, state));
    }

    private void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
