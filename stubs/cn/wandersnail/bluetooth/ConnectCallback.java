/*
 * Part of a small working replacement for the classic Bluetooth library cn.wandersnail.bluetooth
 * (its version with these members is not served), written over android.bluetooth from the
 * calls BluetoothModule makes.
 */
package cn.wandersnail.bluetooth;

public interface ConnectCallback {
    void onSuccess();

    void onFail(String errorMsg, Throwable e);
}
