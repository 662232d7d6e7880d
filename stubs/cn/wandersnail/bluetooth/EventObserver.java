/*
 * Part of a small working replacement for the classic Bluetooth library cn.wandersnail.bluetooth
 * (its version with these members is not served), written over android.bluetooth from the
 * calls BluetoothModule makes.
 */
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Connection states: 0 disconnected, 1 connecting, 2 pairing, 3 paired, 4 connected, 5 released.
 */
public interface EventObserver {
    void onBluetoothAdapterStateChanged(int state);

    void onWrite(BluetoothDevice device, UUIDWrapper wrapper, String tag, byte[] value, boolean result);

    void onRead(BluetoothDevice device, UUIDWrapper wrapper, byte[] value);

    void onConnectionStateChanged(BluetoothDevice device, UUIDWrapper wrapper, int state);
}
