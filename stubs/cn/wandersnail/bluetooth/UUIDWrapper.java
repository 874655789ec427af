// Replacement for the classic-Bluetooth (SPP) library cn.wandersnail.bluetooth, which no registry
// serves: only the members that BluetoothModule calls, working on android.bluetooth.
package cn.wandersnail.bluetooth;

import java.util.UUID;

/**
 * The service UUID of a connection; two wrappers are equal when their UUIDs are.
 */
public class UUIDWrapper {
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    final UUID uuid;

    private UUIDWrapper(UUID uuid) {
        this.uuid = uuid;
    }

    public static UUIDWrapper useDefault() {
        return new UUIDWrapper(SPP);
    }

    public static UUIDWrapper useCustom(UUID uuid) {
        return new UUIDWrapper(uuid);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UUIDWrapper && uuid.equals(((UUIDWrapper) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
