/*
 * Part of a small working replacement for the classic Bluetooth library cn.wandersnail.bluetooth
 * (its version with these members is not served), written over android.bluetooth from the
 * calls BluetoothModule makes.
 */
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * One RFCOMM client connection to a device and service UUID. A read loop hands the bytes it
 * receives to the observer; state changes go to the observer with the numbers of EventObserver.
 */
public class Connection {
    static final int STATE_DISCONNECTED = 0;
    static final int STATE_CONNECTING = 1;
    static final int STATE_CONNECTED = 4;
    static final int STATE_RELEASED = 5;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final UUIDWrapper uuidWrapper;
    private final EventObserver observer;
    private volatile BluetoothSocket socket;
    private volatile Thread worker;
    private volatile int state = STATE_DISCONNECTED;
    private volatile boolean released;

    Connection(BluetoothAdapter adapter, BluetoothDevice device, UUIDWrapper uuidWrapper, EventObserver observer) {
        this.adapter = adapter;
        this.device = device;
        this.uuidWrapper = uuidWrapper;
        this.observer = observer;
    }

    /** Connects on a worker thread, which then stays to read. */
    public void connect(ConnectCallback callback) {
        Thread thread = new Thread(() -> {
            setState(STATE_CONNECTING);
            try {
                socket = device.createRfcommSocketToServiceRecord(uuidWrapper.getUuid());
                // a running discovery slows the connection down
                adapter.cancelDiscovery();
                socket.connect();
            } catch (IOException | SecurityException e) {
                close();
                setState(STATE_DISCONNECTED);
                callback.onFail(e.getMessage(), e);
                return;
            }
            setState(STATE_CONNECTED);
            callback.onSuccess();
            read();
        }, "bt-connection-" + device.getAddress());
        thread.setDaemon(true);
        worker = thread;
        thread.start();
    }

    private void read() {
        byte[] buffer = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (count > 0) {
                    observer.onRead(device, uuidWrapper, Arrays.copyOf(buffer, count));
                }
            }
        } catch (IOException e) {
            // the peer went away or the connection was released
        }
        if (!released) {
            close();
            setState(STATE_DISCONNECTED);
        }
    }

    public void write(String tag, byte[] value, WriteCallback callback) {
        boolean success = false;
        if (isConnected()) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(value);
                out.flush();
                success = true;
            } catch (IOException e) {
                // the peer went away: reported as a failed write
            }
        }
        observer.onWrite(device, uuidWrapper, tag, value, success);
        if (callback != null) {
            callback.onWrite(device, tag, value, success);
        }
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    public boolean isReleased() {
        return released;
    }

    void release() {
        released = true;
        close();
        if (worker != null) {
            worker.interrupt();
        }
        setState(STATE_RELEASED);
    }

    void onAdapterStateChanged(int adapterState) {
        observer.onBluetoothAdapterStateChanged(adapterState);
    }

    private void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    private void setState(int state) {
        this.state = state;
        observer.onConnectionStateChanged(device, uuidWrapper, state);
    }
}
