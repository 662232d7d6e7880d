/*
 * Part of a small working replacement for the classic Bluetooth library cn.wandersnail.bluetooth
 * (its version with these members is not served), written over android.bluetooth from the
 * calls BluetoothModule makes.
 */
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface DiscoveryListener {
    int ERROR_LACK_PERMISSION = 1;
    int ERROR_START_FAILED = 2;

    void onDiscoveryStart();

    void onDiscoveryStop();

    void onDeviceFound(BluetoothDevice device, int rssi);

    void onDiscoveryError(int errorCode, String errorMsg);
}
