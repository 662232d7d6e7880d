/*
 * Part of a small working replacement for the classic Bluetooth library cn.wandersnail.bluetooth
 * (its version with these members is not served), written over android.bluetooth from the
 * calls BluetoothModule makes.
 */
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface WriteCallback {
    /** tag is the one given to Connection.write. */
    void onWrite(BluetoothDevice device, String tag, byte[] value, boolean isSuccess);
}
