/*
 * Runs a Bluetooth RFCOMM server on its own thread. run opens an insecure listening socket under a
 * service UUID, then accepts clients one after another and reads each until its stream fails.
 * Status events such as listening, started, connected and errors go to callback, while each
 * received chunk goes to databack as hex, raw bytes and a string. writeDataImpl writes to the
 * streams of the latest accepted client, which run keeps in shared fields. cancel clears the
 * volatile running flag and closes those same sockets and streams from another thread, which
 * unblocks accept or read so run can exit.
 */
package com.pelrevex.plugin.bluetooth.server;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;
import android.util.Log;

import cn.wandersnail.bluetooth.UUIDWrapper;

import com.alibaba.fastjson.JSONObject;
import com.pelrevex.plugin.bluetooth.ByteTool;
import com.pelrevex.plugin.bluetooth.model.Result;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class ServerThread extends Thread {

    private static final String TAG = ServerThread.class.getSimpleName();
    private BluetoothSocket connectSocket = null;
    private BluetoothServerSocket myServSocket = null;
    private InputStream inStream = null;
    private OutputStream outStream = null;
    private final UUID MY_UUID;
    private int bufferSize;
    /**
     * Volatile so that cancel, called from another thread, is seen by both loops in run; nothing
     * sets it back to true, so a cancelled thread cannot resume serving.
     */
    private volatile boolean running = true;

    private final UniJSCallback callback;
    private final UniJSCallback databack;

    /**
     * 构造方法
     *
     * @param bufferSize  字节数组大小
     * @param UUIDDefined 自定义的UUID
     */
    public ServerThread(int bufferSize, String UUIDDefined, UniJSCallback callback, UniJSCallback databack) {
        // An empty or null UUIDDefined falls back to the library default; otherwise the text is
        // lowercased and parsed, and UUID.fromString throws IllegalArgumentException on malformed
        // text, so the constructor fails.
        this.MY_UUID = TextUtils.isEmpty(UUIDDefined) ? UUIDWrapper.useDefault().getUuid() : UUIDWrapper.useCustom(UUID.fromString(UUIDDefined.toLowerCase())).getUuid();
        this.bufferSize = bufferSize;
        this.callback = callback;
        this.databack = databack;
    }

    @Override
    public void run() {
        callback.invokeAndKeepAlive(new Result<>(true, "开始监听连接"));
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Log.e(TAG, "Beginn waiting for connection");
        try {
            // If this throws, run reports the failure through callback and returns while
            // myServSocket is still null, so nothing else is opened.
            myServSocket = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord
                    ("myServer", MY_UUID);
            Log.e(TAG, "Server establishing success");
            callback.invokeAndKeepAlive(new Result<>(true, "开起服务成功"));
        } catch (IOException e) {
            Log.e(TAG, "Server establishing failed");
            callback.invokeAndKeepAlive(new Result<>(false, "Server establishing failed", e.getMessage()));
            return;
        }
        if (!isAlive()) {
            Log.e(TAG, "Thread is don't alive");
            callback.invokeAndKeepAlive(new Result<>(true, "服务已关闭"));
            return;
        }
        if (isInterrupted()) {
            Log.e(TAG, "Thread isInterrupted");
            callback.invokeAndKeepAlive(new Result<>(true, "服务已关闭"));
            return;
        }
        // One buffer serves every read from every client; each read's bytes are copied out before
        // delivery, so later reads cannot overwrite data already handed to databack.
        byte[] tempBuffer = new byte[this.bufferSize];
        while (running) {
            try {
                // Blocks until a client connects; when cancel closes myServSocket this throws,
                // which breaks the outer loop and leads to the cleanup below.
                connectSocket = myServSocket.accept();
            } catch (IOException ee) {
                Log.e(TAG, "Connection failed");
                callback.invokeAndKeepAlive(new Result<>(false, "accept error", ee.getMessage()));
                break;
            }
            callback.invokeAndKeepAlive(new Result<>(true, "连接成功"));
            int receivedBytesCount;
            try {
                inStream = connectSocket.getInputStream();
                outStream = connectSocket.getOutputStream();
            } catch (IOException ee) {
                ee.printStackTrace();
                callback.invokeAndKeepAlive(new Result<>(false, "getInputStream error", ee.getMessage()));
                break;
            }
            while (running) {
                try {
                    // Returns at most bufferSize bytes, so a message longer than the buffer
                    // arrives as several chunks; only positive counts are delivered below.
                    receivedBytesCount = inStream.read(tempBuffer);
                } catch (IOException ee) {
                    Log.e(TAG, "disconnected");
                    databack.invokeAndKeepAlive(new Result<>(false, "read error", ee.getMessage()));
                    // Ends only this client, closing its socket and streams; while running is still
                    // true, the outer loop accepts the next one.
                    try {
                        connectSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                if (receivedBytesCount > 0) {
                    // With bufferSize 1024 and a read of 3 bytes, only tempBuffer[0..2] is copied,
                    // so data has length 3 and no stale bytes from earlier reads leak in.
                    byte[] data = Arrays.copyOfRange(tempBuffer, 0,
                            receivedBytesCount);
                    JSONObject obj = new JSONObject();
                    obj.put("hexStr", ByteTool.Bytes2Hex(data));
                    obj.put("value", data);
                    // The String constructor decodes with the platform default charset.
                    obj.put("string", new String(data));
                    databack.invokeAndKeepAlive(new Result<>(true, "收到数据！", obj));
                }
            }
        }
        // 关闭打开的若干Socket
        try {
            // Each close has its own try catching Throwable, so a null field (when no client was
            // ever accepted) or a failed close does not skip the closes after it.
            inStream.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            outStream.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            connectSocket.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            myServSocket.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Writes to the most recently accepted client; before the first connection outStream is null
     * and the send fails.
     */
    public void writeDataImpl(byte[] data, UniJSCallback callback) {
        try {
            outStream.write(data);
            outStream.flush();
            callback.invoke(new Result<>(true, "发送成功！"));
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            callback.invoke(new Result<>(false, "发送失败！请重新连接！", e.getMessage()));
        }
    }

    /**
     * 结束连接
     */
    public void cancel() {
        // Cleared first so that when the closes below make accept or read throw, the loops in run
        // see running as false and stop instead of accepting again.
        running = false;
        try {
            // The null checks cover a cancel that arrives before run has opened the server socket
            // or accepted a client.
            if (connectSocket != null) {
                connectSocket.close();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            if (inStream != null) {
                inStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (outStream != null) {
                outStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (myServSocket != null) {
                myServSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
