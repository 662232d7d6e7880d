/*
 * Part of a small working replacement for the classic Bluetooth library cn.wandersnail.bluetooth
 * (its version with these members is not served), written over android.bluetooth from the
 * calls BluetoothModule makes.
 */
package cn.wandersnail.bluetooth;

import java.util.UUID;

public class UUIDWrapper {
    /** Serial Port Profile. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private final UUID uuid;

    private UUIDWrapper(UUID uuid) {
        this.uuid = uuid;
    }

    public static UUIDWrapper useDefault() {
        return new UUIDWrapper(SPP_UUID);
    }

    public static UUIDWrapper useCustom(UUID uuid) {
        return new UUIDWrapper(uuid);
    }

    public UUID getUuid() {
        return uuid;
    }
}
