/*
 * Bridges the Android Bluetooth stack to a uni-app JavaScript page: checking and requesting
 * permissions, switching the adapter, scanning, bonding, A2DP audio links, outgoing socket
 * connections through BTManager, a listening server through ServerThread, and sending bytes in
 * several encodings. Most entry points first call initAdapter, which once per process initializes
 * BTManager, registers a broadcast receiver and asks for the A2DP profile proxy. Results go back
 * through UniJSCallback objects; scan, bond, global-state and receive callbacks live in static
 * fields, so whichever module instance registered last is the one that hears later events. Events
 * flow in three ways: broadcasts go through MyBtReceiver into the BondCallback methods, discovery
 * goes through the DiscoveryListener methods, and socket reads and state changes go through the
 * EventObserver methods.
 */
package com.pelrevex.plugin.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import cn.wandersnail.bluetooth.BTManager;
import cn.wandersnail.bluetooth.ConnectCallback;
import cn.wandersnail.bluetooth.Connection;
import cn.wandersnail.bluetooth.DiscoveryListener;
import cn.wandersnail.bluetooth.EventObserver;
import cn.wandersnail.bluetooth.UUIDWrapper;
import cn.wandersnail.bluetooth.WriteCallback;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelrevex.plugin.bluetooth.model.ExtendedBluetoothDevice;
import com.pelrevex.plugin.bluetooth.model.Result;
import com.pelrevex.plugin.bluetooth.server.ServerThread;
import com.pelrevex.plugin.bluetooth.utils.UuidUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One instance serves as the DiscoveryListener, EventObserver and BondCallback for itself, so
 * BTManager and the receiver call back into the module object that was passed to them. Because the
 * user-facing callbacks those methods read are mostly static, any instance's registrations take
 * effect no matter which instance receives the event.
 */
public class BluetoothModule extends UniModule implements
        DiscoveryListener,
        EventObserver, BondCallback {
    private static final String TAG = "BluetoothModule";

    /**
     * Set by searchBT. It is kept alive across start and found events and is cleared only after
     * the final stop or error event has been delivered.
     */
    private static UniJSCallback scanback; //扫描回调
    /**
     * Set by pairBT, createBond and removeBond just before the bond request, so the
     * broadcast-driven startBond, BondSuccess and BondFailed calls can find it. It is kept alive,
     * so one callback receives every stage of a bond.
     */
    private static UniJSCallback bondback;//配对回调
    /**
     * Receives adapter on/off and A2DP connect/disconnect notices from the receiver until
     * unregisterGlobeEventListener sets it back to null.
     */
    private static UniJSCallback globeback; //全局状态回调
    /**
     * Target of onRead for incoming socket data. It is replaced on a successful connect and by
     * resetReceivedCallback or registerReceivedCallback, so the latest setter receives the data
     * from all observed connections.
     */
    private static UniJSCallback callback;//接收数据回调
    /**
     * Filled asynchronously by the profile ServiceListener created in initAdapter and cleared when
     * that service disconnects. Until the proxy arrives, listA2dpBT and connectA2dp reply that the
     * A2DP service is not ready.
     */
    private static BluetoothA2dp bluetoothA2dp; //A2DP连接
    /**
     * Held only between requestPermissions in hasPermission and the matching
     * onRequestPermissionsResult, which answers it and then resets it to null.
     */
    private UniJSCallback permissionCallback;//请求权限回调
    /**
     * Unlike the static callbacks, this one is per instance. It is read by this instance's
     * onConnectionStateChanged, and connect passes this instance as the observer of every
     * connection it creates.
     */
    private UniJSCallback connectStatusChangeCallback = null;

    /**
     * Tags the permission request so onRequestPermissionsResult can tell its own answer apart from
     * requests made by other components.
     */
    private final static int REQUEST_PERMISSION_CODE = 0x405;

    /**
     * At most one server is referenced at a time; startServer cancels the previous thread before
     * it stores a new one.
     */
    private static ServerThread serverThread;

    //动态注册蓝牙广播接收器广播
    private static MyBtReceiver btReceiver;

    /**
     * Turns system broadcasts into BondCallback calls. It holds the callback through a
     * SoftReference, which the garbage collector may clear, so every dispatch checks get() for
     * null first. It is created once in initAdapter and bound to the module instance that ran the
     * setup.
     */
    private static class MyBtReceiver extends BroadcastReceiver {
        private SoftReference<BondCallback> callbackSoftReference;

        public MyBtReceiver(BondCallback callback) {
            this.callbackSoftReference = new SoftReference<>(callback);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // 配对状态、蓝牙开关、A2DP连接状态改变的广播
            if (intent != null) {
                // The action is compared as constant.equals(action), so a null action matches no
                // branch and the broadcast is ignored.
                String action = intent.getAction();
                //拿到被操作的蓝牙对象
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Bond changes without a device extra are dropped by the null check below.
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    // 获取到配对状态的广播
                    if (device != null) {
                        // A missing bond state gives -1, which matches none of the three branches,
                        // so nothing is reported.
                        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                        if (state == BluetoothDevice.BOND_BONDING) {
                            //开始配对
                            if (callbackSoftReference.get() != null) {
                                callbackSoftReference.get().startBond(device);
                            }
                        } else if (state == BluetoothDevice.BOND_BONDED) {
                            //配对完成
                            if (callbackSoftReference.get() != null) {
                                callbackSoftReference.get().BondSuccess(device);
                            }
                        } else if (state == BluetoothDevice.BOND_NONE) {
                            //配对失败
                            if (callbackSoftReference.get() != null) {
                                // BOND_NONE also arrives once an existing bond is removed, so a
                                // removeBond request hears its outcome through this same failure
                                // path.
                                callbackSoftReference.get().BondFailed(device);
                            }
                        }
                    }
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // 获取到蓝牙开关状态的状态；这个广播不带设备，device 为 null
                    // A missing state extra defaults to STATE_OFF and is therefore reported as
                    // Bluetooth closed.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    // The TURNING_ON and TURNING_OFF states match neither branch and are dropped,
                    // so listeners only hear the final on or off state.
                    if (state == BluetoothAdapter.STATE_OFF) {
                        //蓝牙已关闭
                        if (callbackSoftReference.get() != null) {
                            // The device is passed on even though it is null for this broadcast;
                            // the receiving methods ignore it.
                            callbackSoftReference.get().onBluetoothClose(device);
                        }
                    } else if (state == BluetoothAdapter.STATE_ON) {
                        //蓝牙已打开
                        if (callbackSoftReference.get() != null) {
                            callbackSoftReference.get().onBluetoothOpen(device);
                        }
                    }
                } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    if (device != null) {
                        // A missing extra counts as disconnected. CONNECTING and DISCONNECTING
                        // match no branch below and are not forwarded.
                        int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                        if (state == BluetoothProfile.STATE_DISCONNECTED) {
                            //A2DP已断开连接
                            if (callbackSoftReference.get() != null) {
                                callbackSoftReference.get().onA2dpDisconnected(device);
                            }
                        } else if (state == BluetoothProfile.STATE_CONNECTED) {
                            //A2DP已连接
                            if (callbackSoftReference.get() != null) {
                                callbackSoftReference.get().onA2dpConnected(device);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the one-time setup only while BTManager is not yet initialized, so the receiver and the
     * A2DP proxy request happen once per process, on the application context that outlives the
     * page. Returns true only on the call that did the setup. It returns false both when setup was
     * already done and when it failed, which is why callers ignore the result and check the
     * adapter themselves.
     */
    private synchronized boolean initAdapter() {
        // The catch covers BTManager setup, receiver registration and the proxy request, so a
        // failure in any of these ends up in the same rollback.
        try {
            if (!BTManager.getInstance().isInitialized()) {
                // BTManager needs the Application, so the page context is widened to the
                // application context, which stays valid for the life of the process.
                BTManager.getInstance().initialize((Application) mUniSDKInstance.getContext().getApplicationContext());
                IntentFilter intentFilter = new IntentFilter();
                // The receiver captures this instance as its BondCallback; later module instances
                // reuse it without replacing it.
                btReceiver = new MyBtReceiver(this);
                intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);//配对状态改变
                intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);  //蓝牙开关状态监听
                intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED); //A2DP设备连接状态变化
                // From API 33 registerReceiver takes an export flag; RECEIVER_EXPORTED lets
                // broadcasts sent from outside the app, such as these system ones, reach the
                // receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mUniSDKInstance.getContext().getApplicationContext().registerReceiver(btReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                } else {
                    mUniSDKInstance.getContext().getApplicationContext().registerReceiver(btReceiver, intentFilter);
                }
                //获取蓝牙BluetoothA2dp连接
                BluetoothProfile.ServiceListener sListener = new BluetoothProfile.ServiceListener() {
                    // Runs when the A2DP service goes away; clearing the static field makes A2DP
                    // calls report "not ready" instead of using a dead proxy.
                    @Override
                    public void onServiceDisconnected(int profile) {
                        if (profile == BluetoothProfile.A2DP) {
                            bluetoothA2dp = null;
                        }
                    }

                    // Runs later, on its own schedule, after getProfileProxy. A call made right
                    // after the first initialization can therefore still find bluetoothA2dp null.
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (profile == BluetoothProfile.A2DP) {
                            bluetoothA2dp = (BluetoothA2dp) proxy;
                        }
                    }
                };
                // If the device has no adapter, getBluetoothAdapter() is null here, the call
                // throws, and the catch below undoes the BTManager setup.
                BTManager.getInstance().getBluetoothAdapter().getProfileProxy(mUniSDKInstance.getContext().getApplicationContext(), sListener, BluetoothA2dp.A2DP);

                return true;
            }
        } catch (Throwable e) {
            // Rollback path: BTManager is released and destroyed, and the exception message is
            // shown as a short toast on the page context.
            e.printStackTrace();
            BTManager.getInstance().release();
            BTManager.getInstance().destroy();
            Toast.makeText(mUniSDKInstance.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
        // Reached when BTManager was already initialized; no receiver or proxy work is repeated.
        return false;
    }

    /**
     * Builds the list of missing runtime permissions for the API level. If the list is empty, or
     * the API is below 23 where permissions are granted at install, the callback is answered at
     * once; otherwise the answer waits for onRequestPermissionsResult.
     */
    @UniJSMethod(uiThread = true)
    public void hasPermission(UniJSCallback permissionCallback) {
        if (permissionCallback == null) return;
        List<String> permissions = new ArrayList<>();
        //判断蓝牙权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //Android 12及以上版本蓝牙搜索权限
            // On API 31 and above only BLUETOOTH_SCAN is checked, but when it is missing all five
            // scan, advertise, connect and location permissions are requested together.
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //6.0以上经典蓝牙权限
            // On API 23 to 30 each location permission is checked separately, so only the missing
            // ones are requested; for example, if fine is granted and coarse is not, the list
            // holds just coarse.
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        } else {
            // Below API 23 no request is possible or needed, so the result is true without any
            // check.
            permissionCallback.invoke(new Result<>(true, "系统版本低于6.0，默认有权限！"));
            return;
        }
        if (!permissions.isEmpty()) {
            //请求权限
            this.permissionCallback = permissionCallback;
            // Requesting permissions needs an Activity, so the page context is cast to one. The
            // answer is delivered later with REQUEST_PERMISSION_CODE.
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), permissions.toArray(new String[0]), REQUEST_PERMISSION_CODE);
        } else {
            permissionCallback.invoke(new Result<>(true, "已有权限！"));
        }

    }

    /**
     * 判断当前设备硬件是否支持蓝牙
     */
    @UniJSMethod(uiThread = true)
    public void isSupport(UniJSCallback callback) {
        // Like most entry points, a null callback ends the call silently, because there would be
        // no way to report a result.
        if (callback == null) return;
        // The boolean from initAdapter is ignored; the adapter null check below decides the
        // result, so this works both on first use and later.
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            //当前设备硬件不支持蓝牙
            callback.invoke(new Result<>(false, "不支持蓝牙！"));
            return;
        }
        callback.invoke(new Result<>(true, "支持蓝牙！"));
    }

    /**
     * 是否开启蓝牙
     */
    @UniJSMethod(uiThread = true)
    public void isOpen(UniJSCallback callback) {
        // After initialization, the answer depends solely on BTManager's view of the adapter
        // state.
        if (callback == null) return;
        initAdapter();
        // 判断当前是否开启蓝牙
        if (BTManager.getInstance().isBluetoothOn()) {
            //蓝牙已开启
            callback.invoke(new Result<>(true, "蓝牙已打开"));
        } else {
            //蓝牙未开启
            callback.invoke(new Result<>(false, "蓝牙未打开"));
        }
    }

    /**
     * 打开蓝牙
     */
    @UniJSMethod(uiThread = true)
    public void openBT(UniJSCallback callback) {
        if (callback == null) return;
        // Ensures BTManager is set up before its adapter is read below.
        initAdapter();
        //尝试开启蓝牙
        if (BTManager.getInstance().getBluetoothAdapter() != null) {
            // 判断当前是否开启蓝牙,如果没有开启，则启动手机的蓝牙功能
            if (BTManager.getInstance().getBluetoothAdapter().isEnabled()) {
                //蓝牙已开启
                callback.invoke(new Result<>(true, "蓝牙已是打开状态"));
            } else {
                //请打开蓝牙
                BTManager.getInstance().getBluetoothAdapter().enable();
                // The boolean from enable() is not examined, so this true only means the request
                // was issued. The switch-on itself is reported later through onBluetoothOpen to
                // globeback.
                callback.invoke(new Result<>(true, "蓝牙打开操作已执行"));
            }
        } else {
            callback.invoke(new Result<>(false, "蓝牙打开失败"));
        }
    }

    /**
     * 关闭蓝牙
     */
    @UniJSMethod(uiThread = true)
    public void closeBT(UniJSCallback callback) {
        if (callback == null) return;
        initAdapter();
        //尝试关闭蓝牙
        if (BTManager.getInstance().getBluetoothAdapter() != null && BTManager.getInstance().getBluetoothAdapter().disable()) {
            // Here the boolean from disable() decides the reply, and a null adapter is caught by
            // the short-circuit before disable() is called.
            callback.invoke(new Result<>(true, "蓝牙关闭操作已执行"));
        } else {
            callback.invoke(new Result<>(false, "蓝牙关闭失败"));
        }
    }

    /**
     * 获取已配对设备列表
     */
    @UniJSMethod(uiThread = true)
    public void listBondedBT(UniJSCallback callback) {
        if (callback == null) return;
        initAdapter();
        // Bonded devices are listed only while the adapter is on; a null or disabled adapter falls
        // through to the "turn on Bluetooth first" reply.
        if (BTManager.getInstance().getBluetoothAdapter() != null && BTManager.getInstance().getBluetoothAdapter().isEnabled()) {
            List<ExtendedBluetoothDevice> list = new ArrayList<>();
            // Each bonded device is wrapped for the JS side; with no bonds the list is empty and
            // the reply is still true.
            for (BluetoothDevice device : BTManager.getInstance().getBluetoothAdapter().getBondedDevices()) {
                list.add(new ExtendedBluetoothDevice(device));
            }
            callback.invoke(new Result<>(true, "已配对列表", list));
            return;
        }
        callback.invoke(new Result<>(false, "请先打开蓝牙"));
    }

    /**
     * 蓝牙扫描
     */
    @UniJSMethod(uiThread = true)
    public void searchBT(UniJSCallback scanback) {
        // A scan is refused in three cases, each with a one-shot false reply: no adapter, adapter
        // off, or a scan already running.
        if (scanback == null) return;
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            scanback.invoke(new Result<>(false, "初始化蓝牙设备失败"));
            return;
        }
        // 判断当前是否开启蓝牙,如果没有开启，则启动手机的蓝牙功能
        if (!BTManager.getInstance().getBluetoothAdapter().isEnabled()) {
            //请打开蓝牙
            BTManager.getInstance().getBluetoothAdapter().enable();
            // Switching on is requested, but no scan starts; the caller must call searchBT again
            // once the adapter is on.
            scanback.invoke(new Result<>(false, "扫描失败，请先开启蓝牙"));
            return;
        }
        // A second scan while one is running is rejected, and the first scan's callback stays in
        // place.
        if (BTManager.getInstance().isDiscovering()) {
            //正在扫描，请勿重复开始扫描
            scanback.invoke(new Result<>(false, "正在扫描，请勿重复开始扫描"));
            return;
        }
        //开启蓝牙扫描
        BluetoothModule.scanback = scanback;
        // The listener is attached before startDiscovery so the start event is not missed. The
        // callback was stored just above for the same reason.
        BTManager.getInstance().addDiscoveryListener(this);
        BTManager.getInstance().startDiscovery();
    }

    /**
     * 停止蓝牙扫描
     */
    @UniJSMethod(uiThread = true)
    public void stopSearch() {
        // Takes no callback and gives no reply; it detaches this listener and stops any running
        // discovery, and does nothing harmful when no scan is active.
        initAdapter();
        //停止蓝牙扫描
        BTManager.getInstance().removeDiscoveryListener(this);
        if (BTManager.getInstance().isDiscovering()) {
            //如果正在扫描，则停止扫描
            BTManager.getInstance().stopDiscovery();
        }
    }

    /**
     * 配对蓝牙,和createBond方法调用一样
     *
     * @param options   配置信息
     * @param bondback 配对回调
     */
    @UniJSMethod(uiThread = true)
    public void pairBT(JSONObject options, UniJSCallback bondback) {
        if (bondback == null) return;
        if (options == null || options.isEmpty()) {
            bondback.invoke(new Result<>(false, "options参数错误!"));//options参数错误
            return;
        }
        initAdapter();

        // This method reads the key "mac", whereas connect, disconnect and the A2DP calls read
        // "MACAddress".
        String mac = options.getString("mac");//蓝牙mac地址

        if (TextUtils.isEmpty(mac)) {
            bondback.invoke(new Result<>(false, "蓝牙mac不能为空!"));//蓝牙mac不能为空
            return;
        }

        if (BTManager.getInstance().getBondState(mac) == BluetoothDevice.BOND_NONE) {
            //未配对
            BluetoothModule.bondback = bondback;
            // The outcome is not sent here; it arrives through the bond-state broadcasts as
            // "pairing", "paired" or "failed", each sent with invokeAndKeepAlive.
            BTManager.getInstance().createBond(mac);
            return;
        }

        bondback.invoke(new Result<>(false, "该蓝牙设备已成功配对!"));//该蓝牙设备已成功配对
    }

    /**
     * 配对蓝牙,和pairBT方法调用一样
     *
     * @param options   配置信息
     * @param bondback 配对回调
     */
    @UniJSMethod(uiThread = true)
    public void createBond(JSONObject options, UniJSCallback bondback) {
        if (bondback == null) return;
        if (options == null || options.isEmpty()) {
            bondback.invoke(new Result<>(false, "options参数错误!"));//options参数错误
            return;
        }
        initAdapter();

        String mac = options.getString("mac");//蓝牙mac地址

        if (TextUtils.isEmpty(mac)) {
            bondback.invoke(new Result<>(false, "蓝牙mac不能为空!"));//蓝牙mac不能为空
            return;
        }

        if (BTManager.getInstance().getBondState(mac) == BluetoothDevice.BOND_NONE) {
            //未配对
            BluetoothModule.bondback = bondback;
            // bondback was set first, so the BONDING and BONDED broadcasts that follow this
            // request find it.
            BTManager.getInstance().createBond(mac);
            return;
        }

        bondback.invoke(new Result<>(false, "该蓝牙设备已成功配对!"));//该蓝牙设备已成功配对
    }

    /**
     * 移除配对蓝牙
     *
     * @param options   配置信息
     * @param bondback 配对回调
     */
    @UniJSMethod(uiThread = true)
    public void removeBond(JSONObject options, UniJSCallback bondback) {
        if (bondback == null) return;
        if (options == null || options.isEmpty()) {
            bondback.invoke(new Result<>(false, "options参数错误!"));//options参数错误
            return;
        }
        initAdapter();

        String mac = options.getString("mac");//蓝牙mac地址

        if (TextUtils.isEmpty(mac)) {
            bondback.invoke(new Result<>(false, "蓝牙mac不能为空!"));//蓝牙mac不能为空
            return;
        }

        if (BTManager.getInstance().getBondState(mac) == BluetoothDevice.BOND_BONDED) {
            //已配对
            BluetoothModule.bondback = bondback;
            // No direct reply is sent; the stored bondback hears the result only through the
            // bond-state broadcast.
            BTManager.getInstance().removeBond(mac);
            return;
        }

        bondback.invoke(new Result<>(false, "该蓝牙设备未成功配对!"));//该蓝牙设备未成功配对
    }

    /**
     * 注册全局状态监听
     */
    @UniJSMethod(uiThread = true)
    public void registerGlobeEventListener(UniJSCallback globeback) {
        if (globeback == null) return;
        // initAdapter is what registers the receiver that feeds globeback, so calling it here
        // makes sure events can actually arrive.
        initAdapter();
        BluetoothModule.globeback = globeback;
    }

    /**
     * 移除全局状态监听
     */
    @UniJSMethod(uiThread = true)
    public void unregisterGlobeEventListener() {
        // Only drops the callback; the receiver stays registered and its events are then
        // discarded.
        BluetoothModule.globeback = null;
    }

    /**
     * 检查是否与A2DP建立了连接。
     */
    @UniJSMethod(uiThread = false)
    public Result isA2dpConnected() {
        initAdapter();
        // Uses the adapter's profile connection state, not the proxy, so it answers even before
        // the A2DP proxy has arrived.
        if (BTManager.getInstance().getBluetoothAdapter() != null && BTManager.getInstance().getBluetoothAdapter().getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED) {
            return new Result<>(true, "当前A2DP已连接");
        }

        //当前A2DP未连接，请重新连接！
        return new Result<>(false, "当前A2DP未连接，请重新连接！");
    }

    /**
     * 获取可用A2DP列表
     */
    @UniJSMethod(uiThread = true)
    public void listA2dpBT(UniJSCallback callback) {
        if (callback == null) return;
        initAdapter();

        // The proxy is filled in asynchronously after initialization, so the first calls may land
        // here and must be retried.
        if (bluetoothA2dp == null) {
            //当前未连接A2DP服务，请稍后再试!
            callback.invoke(new Result<>(false, "当前未连接A2DP服务，请稍后再试!"));
            return;
        }
        if (BTManager.getInstance().getBluetoothAdapter() != null && BTManager.getInstance().getBluetoothAdapter().isEnabled()) {
            List<ExtendedBluetoothDevice> list = new ArrayList<>();
            // getConnectedDevices lists the A2DP devices connected right now, not every bonded or
            // in-range device.
            for (BluetoothDevice device : bluetoothA2dp.getConnectedDevices()) {
                list.add(new ExtendedBluetoothDevice(device));
            }
            callback.invoke(new Result<>(true, "已连接列表", list));
            return;
        }
        callback.invoke(new Result<>(false, "请先打开蓝牙"));
    }

    /**
     * 连接A2DP设备
     */
    @UniJSMethod(uiThread = true)
    public void connectA2dp(JSONObject options, UniJSCallback callback) {
        if (callback == null) return;
        initAdapter();

        // The proxy is checked before the options, so a missing proxy is reported even when the
        // arguments are also wrong.
        if (bluetoothA2dp == null) {
            //当前未连接A2DP服务，请稍后再试!
            callback.invoke(new Result<>(false, "当前未连接A2DP服务，请稍后再试!"));
            return;
        }


        if (options == null || options.isEmpty()) {
            //options参数错误
            callback.invoke(new Result<>(false, "options参数错误！"));
            return;
        }

        // Address key is "MACAddress"; the bond and check/send methods use "mac".
        String macAddress = options.getString("MACAddress");

        if (TextUtils.isEmpty(macAddress)) {
            // MAC不能为空
            callback.invoke(new Result<>(false, "蓝牙MAC地址不能为空！"));
            return;
        }

        //检测蓝牙地址有效性
        if (!macAddress.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
            // The pattern takes six pairs of hex digits with a '/', whitespace or ':' before each
            // pair after the first; for example "00 1a/2B:3c:4d:5e" passes, while
            // "00-1A-2B-3C-4D-5E" is rejected.
            callback.invoke(new Result<>(false, "蓝牙MAC地址不正确！"));
            return;
        }

        // getRemoteDevice needs upper-case, colon-separated text, so "00 1a/2B:3c:4d:5e" becomes
        // "00:1A:2B:3C:4D:5E" before the lookup.
        BluetoothDevice device = BTManager.getInstance().getBluetoothAdapter().getRemoteDevice(macAddress.toUpperCase().replaceAll("[/\\s]", ":"));

        if (device == null) {
            //创建蓝牙设备失败
            callback.invoke(new Result<>(false, "创建蓝牙设备失败！"));
            return;
        }

        try {
            // connect为隐藏接口，需通过反射调用
            Method connect = bluetoothA2dp.getClass().getMethod("connect", BluetoothDevice.class);
            // connect is looked up and called by reflection. A missing method, or an exception
            // thrown inside it, is caught and sent back with its message. A normal return only
            // means the call was made; the actual link shows up later as an A2DP broadcast to
            // globeback.
            connect.invoke(bluetoothA2dp, device);
        } catch (Throwable e) {
            callback.invoke(new Result<>(false, "连接失败！", e.getMessage()));
            return;
        }

        //调用连接成功！
        callback.invoke(new Result<>(true, "调用连接成功！"));
    }

    /**
     * 断开A2DP设备
     */
    @UniJSMethod(uiThread = true)
    public void disconnectA2dp(JSONObject options, UniJSCallback callback) {
        if (callback == null) return;
        initAdapter();
        // Only the adapter is checked here, not the A2DP proxy. If the proxy is still null, the
        // reflective lookup below throws and the catch reports "disconnect failed".
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            callback.invoke(new Result<>(false, "初始化蓝牙设备失败"));
            return;
        }

        if (options == null || options.isEmpty()) {
            //options参数错误
            callback.invoke(new Result<>(false, "options参数错误！"));
            return;
        }

        String macAddress = options.getString("MACAddress");

        if (TextUtils.isEmpty(macAddress)) {
            // MAC不能为空
            callback.invoke(new Result<>(false, "蓝牙MAC地址不能为空！"));
            return;
        }

        //检测蓝牙地址有效性
        if (!macAddress.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
            callback.invoke(new Result<>(false, "蓝牙MAC地址不正确！"));
            return;
        }

        BluetoothDevice device = BTManager.getInstance().getBluetoothAdapter().getRemoteDevice(macAddress.toUpperCase().replaceAll("[/\\s]", ":"));

        if (device == null) {
            //创建蓝牙设备失败
            callback.invoke(new Result<>(false, "创建蓝牙设备失败！"));
            return;
        }

        try {
            Method disconnect = bluetoothA2dp.getClass().getMethod("disconnect", BluetoothDevice.class);
            // As in connectA2dp, returning without an exception is reported as success; the final
            // state comes through the A2DP broadcast.
            disconnect.invoke(bluetoothA2dp, device);
        } catch (Throwable e) {
            callback.invoke(new Result<>(false, "断开连接失败！", e.getMessage()));
            return;
        }

        //断开连接成功！
        callback.invoke(new Result<>(true, "断开连接成功！"));
    }

    /**
     * 作为服务器启动蓝牙
     *
     * @param options 配置参数
     * @param callback  启动结果回调
     * @param databack  接收数据回调
     */
    @UniJSMethod(uiThread = true)
    public void startServer(JSONObject options, UniJSCallback callback, UniJSCallback databack) {
        // Options may be null or empty, in which case the server starts with no UUID and the
        // default buffer size. Start-up errors thrown directly are sent back through the callback;
        // later events come from ServerThread through the same callback and databack.
        if (callback == null) return;
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            callback.invoke(new Result<>(false, "初始化蓝牙设备失败"));
            return;
        }

        String UUIDstr = null;

        if (options != null && !options.isEmpty()) {
            UUIDstr = options.getString("uuid");
        }

        //16位UUID转换为128位
        if (!TextUtils.isEmpty(UUIDstr)) {
            // Only 4-character values are widened through UuidUtils. Any other non-empty string
            // goes to ServerThread unchanged.
            if (UUIDstr.length() == 4) {
                UUIDstr = UuidUtils.uuid16To128(UUIDstr);
            }
        }

        // Any running server is cancelled before a new one is made, so two server threads never
        // share the static reference.
        if (serverThread != null) {
            serverThread.cancel();
        }

        int bufferSize = 1024;

        if (options != null && options.containsKey("bufferSize")) {
            bufferSize = options.getIntValue("bufferSize");
        }

        // Sizes below 256 are raised to 256; for example 100 becomes 256, while 4096 and the
        // default 1024 are kept.
        bufferSize = bufferSize < 256 ? 256 : bufferSize;

        try {
            // The new thread is stored before start(), so stopServer and sendServerData can reach
            // it right away.
            serverThread = new ServerThread(bufferSize, UUIDstr, callback, databack);
            serverThread.start();
        } catch (Throwable e) {
            e.printStackTrace();
            callback.invoke(new Result<>(false, "start error", e.getMessage()));
        }
    }

    /**
     * 作为服务器关闭蓝牙
     */
    @UniJSMethod(uiThread = true)
    public void stopServer(UniJSCallback callback) {
        if (callback == null) return;
        // Needs no initAdapter: it only cancels and forgets the thread, and the false reply tells
        // the caller that no server was running.
        if (serverThread != null) {
            serverThread.cancel();
            serverThread = null;
            callback.invoke(new Result<>(true, "停止服务成功"));
            return;
        }
        callback.invoke(new Result<>(false, "未开启服务"));
    }

    /**
     * 服务器发送数据
     *
     * @param options 配置参数
     */
    @UniJSMethod(uiThread = true)
    public void sendServerData(JSONObject options, UniJSCallback callback) {
        // Requires a running server. The payload is taken from the first non-empty key, in this
        // order: bytes, hexStr, utf8, gbk, ascii.
        if (callback == null) return;

        if (serverThread == null) {
            callback.invoke(new Result<>(false, "未开启服务"));
            return;
        }

        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "options参数错误！"));
            return;
        }

        JSONArray jsonArray = options.getJSONArray("bytes");
        if (jsonArray != null && !jsonArray.isEmpty()) {
            byte[] data = new byte[jsonArray.size()];
            for (int i = 0; i < jsonArray.size(); i++) {
                // Each number keeps only its low 8 bits: 255 and -1 both become 0xFF, and 256
                // becomes 0x00.
                data[i] = (byte) (jsonArray.getShort(i) & 0xFF);
            }
            serverThread.writeDataImpl(data, callback);
            return;
        }

        String string = options.getString("hexStr");

        if (!TextUtils.isEmpty(string)) {
            // A null or empty result from the hex conversion is treated as bad input, and nothing
            // is sent.
            byte[] data = ByteTool.Hex2Bytes(string);
            if (data == null || data.length == 0) {
                callback.invoke(new Result<>(false, "16进制字符串错误"));
                return;
            }
            serverThread.writeDataImpl(data, callback);
            return;
        }

        string = options.getString("utf8");

        if (!TextUtils.isEmpty(string)) {
            byte[] data = string.getBytes(StandardCharsets.UTF_8);
            serverThread.writeDataImpl(data, callback);
            return;
        }

        string = options.getString("gbk");

        if (!TextUtils.isEmpty(string)) {
            byte[] data;
            try {
                // The "gbk" charset is looked up by name; if the platform lacks it, the exception
                // is sent back and nothing is written.
                data = string.getBytes("gbk");
            } catch (UnsupportedEncodingException e) {
                callback.invoke(new Result<>(false, "gbk转码失败！", e.getMessage()));
                return;
            }
            serverThread.writeDataImpl(data, callback);
            return;
        }

        string = options.getString("ascii");

        if (!TextUtils.isEmpty(string)) {
            // Characters outside ASCII are replaced by '?' in the encoded bytes, for example "é"
            // is sent as 0x3F.
            byte[] data = string.getBytes(StandardCharsets.US_ASCII);
            serverThread.writeDataImpl(data, callback);
            return;
        }

        //未发送有效数据，请至少填写一种有效格式
        callback.invoke(new Result<>(false, "未发送有效数据，请至少填写一种有效格式"));
    }

    /**
     * 连接蓝牙
     *
     * @param options 配置参数
     * @param callback  连接结果回调
     * @param databack  接收数据回调
     */
    @UniJSMethod(uiThread = true)
    public void connect(JSONObject options, UniJSCallback callback, UniJSCallback databack) {
        // Validates the adapter, options, address and UUID, then opens the connection
        // asynchronously. The callback is answered once, from ConnectCallback, with success or
        // failure.
        if (callback == null) return;
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            callback.invoke(new Result<>(false, "初始化蓝牙设备失败"));
            return;
        }

        if (options == null || options.isEmpty()) {
            //options参数错误
            callback.invoke(new Result<>(false, "options参数错误！"));
            return;
        }

        // A missing or empty "MACAddress" stops the call before any connection object is created.
        String macAddress = options.getString("MACAddress");

        if (TextUtils.isEmpty(macAddress)) {
            // MAC不能为空
            callback.invoke(new Result<>(false, "蓝牙MAC地址不能为空！"));
            return;
        }

        //检测蓝牙地址有效性
        if (!macAddress.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
            callback.invoke(new Result<>(false, "蓝牙MAC地址不正确！"));
            return;
        }

        String UUIDstr = options.getString("uuid");
        // For example a 4-character "1101" is widened through UuidUtils; null or empty selects the
        // library default UUID below.
        if (UUIDstr != null && UUIDstr.length() == 4) UUIDstr = UuidUtils.uuid16To128(UUIDstr);//16位UUID转换为128位

        // Passing this as the observer means onRead and onConnectionStateChanged for the new
        // connection arrive on this module instance. As in startServer, a 4-character UUID has been
        // widened above; any other string must be in the full 8-4-4-4-12 form that UUID.fromString
        // parses. Upper-casing here and lower-casing in disconnect, checkConnect and sendData give
        // the same UUID, because UUID.fromString ignores case.
        Connection connection = BTManager.getInstance().createConnection(macAddress, TextUtils.isEmpty(UUIDstr) ? UUIDWrapper.useDefault() : UUIDWrapper.useCustom(UUID.fromString(UUIDstr.toUpperCase())), this);

        // A null connection means BTManager refused the parameters, and the caller gets a one-shot
        // false reply.
        if (connection == null) {
            //创建连接失败，请检查参数！
            callback.invoke(new Result<>(false, "创建连接失败，请检查参数！"));
            return;
        }

        connection.connect(new ConnectCallback() {
            @Override
            public void onSuccess() {
                //连接成功
                BluetoothModule.callback = databack;
                callback.invoke(new Result<>(true, "连接成功！"));
            }

            @Override
            public void onFail(String errorMsg, Throwable e) {
                // Only the library's error text is sent back; the Throwable is not passed on.
                callback.invoke(new Result<>(false, "连接失败！", errorMsg));
            }
        });
    }

    /**
     * 断开蓝牙
     *
     * @param options 配置参数
     * @param callback  断开回调
     */
    @UniJSMethod(uiThread = true)
    public void disconnect(JSONObject options, UniJSCallback callback) {
        // The MAC address and UUID must be the same pair that connect used, because BTManager
        // finds the connection to release by that pair.
        if (callback == null) return;
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            callback.invoke(new Result<>(false, "初始化蓝牙设备失败"));
            return;
        }

        if (options == null || options.isEmpty()) {
            //options参数错误
            callback.invoke(new Result<>(false, "options参数错误！"));
            return;
        }

        String macAddress = options.getString("MACAddress");

        if (TextUtils.isEmpty(macAddress)) {
            // MAC不能为空
            callback.invoke(new Result<>(false, "蓝牙MAC地址不能为空！"));
            return;
        }

        //检测蓝牙地址有效性
        if (!macAddress.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
            callback.invoke(new Result<>(false, "蓝牙MAC地址不正确！"));
            return;
        }

        String UUIDstr = options.getString("uuid");
        if (UUIDstr != null && UUIDstr.length() == 4) UUIDstr = UuidUtils.uuid16To128(UUIDstr);//16位UUID转换为128位

        // The UUID case does not matter, because UUID.fromString parses either case to the same
        // value.
        BTManager.getInstance().releaseConnection(macAddress, TextUtils.isEmpty(UUIDstr) ? UUIDWrapper.useDefault() : UUIDWrapper.useCustom(UUID.fromString(UUIDstr.toLowerCase())));

        // Success is reported without checking whether a matching connection existed.
        callback.invoke(new Result<>(true, "已断开连接！"));
    }

    /**
     * 断开所有蓝牙连接
     *
     * @param callback  断开回调
     */
    @UniJSMethod(uiThread = true)
    public void disconnectAll(UniJSCallback callback) {
        if (callback == null) return;
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            callback.invoke(new Result<>(false, "初始化蓝牙设备失败"));
            return;
        }

        // Drops every connection BTManager holds, whichever module instance created it.
        BTManager.getInstance().releaseAllConnections();

        callback.invoke(new Result<>(true, "断开所有连接成功"));
    }

    /**
     * 检测蓝牙是否连接
     */
    @UniJSMethod(uiThread = false)
    public Result isConnected() {
        // Only checks that some connection object exists; whether that socket is still open is not
        // examined, unlike checkConnect.
        if (BTManager.getInstance().getFirstConnection() != null) {
            //当前socket连接可用
            return new Result<>(true, "当前socket连接可用！");
        } else {
            //当前socket连接已关闭，请重新连接！
            return new Result<>(false, "当前socket连接已关闭，请重新连接！");
        }
    }

    /**
     * 检测蓝牙是否连接
     * @param options 配置参数
     * @param callback  检测结果回调
     */
    @UniJSMethod(uiThread = true)
    public void checkConnect(JSONObject options, UniJSCallback callback) {
        if (callback == null) return;
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            callback.invoke(new Result<>(false, "初始化蓝牙设备失败"));
            return;
        }

        if (options == null || options.isEmpty()) {
            //options参数错误
            callback.invoke(new Result<>(false, "options参数错误！"));
            return;
        }

        // This method reads "mac", not "MACAddress", so the same options object as connect cannot
        // be reused unchanged.
        String macAddress = options.getString("mac");

        if (TextUtils.isEmpty(macAddress)) {
            // MAC不能为空
            callback.invoke(new Result<>(false, "蓝牙MAC地址不能为空！"));
            return;
        }

        //检测蓝牙地址有效性
        if (!macAddress.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
            callback.invoke(new Result<>(false, "蓝牙MAC地址不正确！"));
            return;
        }

        String UUIDstr = options.getString("uuid");
        if (UUIDstr != null && UUIDstr.length() == 4) UUIDstr = UuidUtils.uuid16To128(UUIDstr);//16位UUID转换为128位

        Connection connection = BTManager.getInstance().getConnection(macAddress, TextUtils.isEmpty(UUIDstr) ? UUIDWrapper.useDefault() : UUIDWrapper.useCustom(UUID.fromString(UUIDstr.toLowerCase())));

        // A connection counts as usable only when it exists, reports connected and has not been
        // released.
        if (connection != null && connection.isConnected() && !connection.isReleased()) {
            callback.invoke(new Result<>(true, "当前socket连接可用！"));
        } else {
            callback.invoke(new Result<>(false, "当前socket连接已关闭，请重新连接！"));
        }
    }

    /**
     * 刷新接收回调
     *
     * @param callback  接收数据回调
     */
    @UniJSMethod(uiThread = false)
    public Result resetReceivedCallback(UniJSCallback callback) {
        // Runs off the UI thread and returns its Result directly. The callback is stored only when
        // at least one connection exists.
        if (callback == null) {
            return new Result<>(false, "回调不能为空，否则无法接受到数据！");
        }
        if (BTManager.getInstance().getFirstConnection() == null) {
            return new Result<>(false, "当前无可用连接，请确保是否已连接！");
        } else {
            BluetoothModule.callback = callback;
            return new Result<>(true, "重置回调成功！");
        }
    }

    @UniJSMethod(uiThread = true)
    public void registerReceivedCallback(UniJSCallback callback) {
        if (callback == null) return;
        // Unlike resetReceivedCallback, this stores the callback with no connection check, so it
        // can be set before connect.
        BluetoothModule.callback = callback;
    }

    @UniJSMethod(uiThread = true)
    public void unRegisterReceivedCallback() {
        // After this, onRead still fires but its data is dropped.
        BluetoothModule.callback = null;
    }

    /**
     * 设置连接状态改变回调
     *
     * @param callback  连接状态回调
     */
    @UniJSMethod(uiThread = false)
    public Result setConnectStatusChangeCallback(UniJSCallback callback) {
        // Synchronous counterpart of registerConnectStatusChangeCallback; it stores into this
        // instance's field, which is read only when this instance is the observer.
        if (callback == null) {
            return new Result<>(false, "回调不能为空，否则无法接受到数据！");
        }
        this.connectStatusChangeCallback = callback;
        return new Result<>(true, "重置回调成功！");
    }

    @UniJSMethod(uiThread = true)
    public void registerConnectStatusChangeCallback(UniJSCallback callback) {
        if (callback == null) return;
        // Callback-style setter; a null callback is ignored and the old one stays.
        this.connectStatusChangeCallback = callback;
    }

    @UniJSMethod(uiThread = true)
    public void unRegisterConnectStatusChangeCallback() {
        // Clearing the field stops connection-state notices for this instance.
        this.connectStatusChangeCallback = null;
    }


    /**
     * 发送数据
     *
     * @param options 配置参数
     * @param callback  发送结果回调
     */
    @UniJSMethod(uiThread = true)
    public void sendData(JSONObject options, UniJSCallback callback) {
        // Unlike connect, this does not call initAdapter. It needs an existing connection found by
        // "mac" and "uuid", then encodes the payload from the first non-empty key: bytes, hexStr,
        // utf8, gbk, ascii.
        if (callback == null) return;

        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "options参数错误！"));
            return;
        }

        String macAddress = options.getString("mac");
        if (TextUtils.isEmpty(macAddress)) {
            // MAC不能为空
            callback.invoke(new Result<>(false, "蓝牙MAC地址不能为空！"));
            return;
        }

        //检测蓝牙地址有效性
        if (!macAddress.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
            callback.invoke(new Result<>(false, "蓝牙MAC地址不正确！"));
            return;
        }

        String UUIDstr = options.getString("uuid");
        if (UUIDstr != null && UUIDstr.length() == 4) UUIDstr = UuidUtils.uuid16To128(UUIDstr);//16位UUID转换为128位

        // The mac and uuid must match the pair given to connect, or the lookup finds nothing and
        // the "closed" reply is sent.
        Connection connection = BTManager.getInstance().getConnection(macAddress, TextUtils.isEmpty(UUIDstr) ? UUIDWrapper.useDefault() : UUIDWrapper.useCustom(UUID.fromString(UUIDstr.toLowerCase())));

        if (connection == null || !connection.isConnected()) {
            callback.invoke(new Result<>(false, "当前socket连接已关闭，请重新连接！"));
            return;
        }

        JSONArray jsonArray = options.getJSONArray("bytes");
        if (jsonArray != null && !jsonArray.isEmpty()) {
            byte[] data = new byte[jsonArray.size()];
            for (int i = 0; i < jsonArray.size(); i++) {
                // Same masking as in sendServerData: 300 becomes 0x2C, since only the low 8 bits
                // are kept.
                data[i] = (byte) (jsonArray.getShort(i) & 0xFF);
            }
            // The write result comes back later through writeDataImpl's WriteCallback, not here.
            writeDataImpl(connection, data, callback);
            return;
        }

        String string = options.getString("hexStr");

        if (!TextUtils.isEmpty(string)) {
            byte[] data = ByteTool.Hex2Bytes(string);
            if (data == null || data.length == 0) {
                callback.invoke(new Result<>(false, "16进制字符串错误"));
                return;
            }
            writeDataImpl(connection, data, callback);
            return;
        }

        string = options.getString("utf8");

        if (!TextUtils.isEmpty(string)) {
            // Encoded explicitly as UTF-8, so multi-byte characters take two to four bytes each.
            writeDataImpl(connection, string.getBytes(StandardCharsets.UTF_8), callback);
            return;
        }

        string = options.getString("gbk");

        if (!TextUtils.isEmpty(string)) {
            byte[] data;
            try {
                data = string.getBytes("gbk");
            } catch (UnsupportedEncodingException e) {
                callback.invoke(new Result<>(false, "gbk转码失败！", e.getMessage()));
                return;
            }

            writeDataImpl(connection, data, callback);
            return;
        }

        string = options.getString("ascii");

        if (!TextUtils.isEmpty(string)) {
            // Non-ASCII characters are sent as '?'.
            writeDataImpl(connection, string.getBytes(StandardCharsets.US_ASCII), callback);
            return;
        }

        //未发送有效数据，请至少填写一种有效格式
        callback.invoke(new Result<>(false, "未发送有效数据，请至少填写一种有效格式"));
    }


    /**
     * Answers the caller once, from the write's completion: true on success, or a false reply
     * telling it to reconnect. Being protected, it can be overridden to change how writes are
     * reported.
     */
    protected void writeDataImpl(Connection connection, byte[] data, UniJSCallback callback) {
        connection.write(null,data, new WriteCallback() {
            @Override
            public void onWrite(BluetoothDevice bluetoothDevice, @Nullable String uuid, @Nullable byte[] data, boolean isSuccess) {
                if (isSuccess) {
                    //发送成功
                    callback.invoke(new Result<>(true, "发送成功！"));
                }else{
                    callback.invoke(new Result<>(false, "发送失败！请重新连接！"));
                }
            }
        });
    }


    /**
     * Writes to BTManager's last connection instead of looking one up by address, so with several
     * open links the most recent one receives the data. Each short is reduced to its low byte, so
     * 511 is sent as 0xFF.
     */
    @UniJSMethod(uiThread = true)
    public void sendBytes(short[] shorts, UniJSCallback callback) {
        if (callback == null) return;

        if (shorts == null || shorts.length == 0) {
            callback.invoke(new Result<>(false, "数据不能为空！"));
            return;
        }

        if (BTManager.getInstance().getLastConnection() == null) {
            callback.invoke(new Result<>(false, "请先连接！"));
            return;
        }

        byte[] bytes = new byte[shorts.length];

        for (int i = 0; i < shorts.length; i++) {
            bytes[i] = (byte) (shorts[i] & 0xFF);
        }

        BTManager.getInstance().getLastConnection().write(null,bytes, new WriteCallback() {
            @Override
            public void onWrite(BluetoothDevice bluetoothDevice, @Nullable String uuid, @Nullable byte[] data, boolean isSuccess) {
                if (isSuccess) {
                    //发送成功
                    callback.invoke(new Result<>(true, "发送成功！"));
                }else{
                    callback.invoke(new Result<>(false, "发送失败！请重新连接！"));
                }
            }
        });
    }

    /**
     * Targets the last connection. A hex conversion that gives null or no bytes is rejected before
     * anything is written.
     */
    @UniJSMethod(uiThread = true)
    public void sendHexStr(String str, UniJSCallback callback) {
        if (callback == null) return;

        if (TextUtils.isEmpty(str)) {
            callback.invoke(new Result<>(false, "数据不能为空！"));
            return;
        }

        if (BTManager.getInstance().getLastConnection() == null) {
            callback.invoke(new Result<>(false, "请先连接！"));
            return;
        }

        byte[] data = ByteTool.Hex2Bytes(str);
        if (data == null || data.length == 0) {
            callback.invoke(new Result<>(false, "16进制字符串错误"));
            return;
        }

        BTManager.getInstance().getLastConnection().write(null, data, new WriteCallback() {
            @Override
            public void onWrite(BluetoothDevice bluetoothDevice, @Nullable String uuid, @Nullable byte[] data, boolean isSuccess) {
                if (isSuccess) {
                    //发送成功
                    callback.invoke(new Result<>(true, "发送成功！"));
                }else{
                    callback.invoke(new Result<>(false, "发送失败！请重新连接！"));
                }
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void sendUtf8Str(String str, UniJSCallback callback) {
        if (callback == null) return;

        if (TextUtils.isEmpty(str)) {
            callback.invoke(new Result<>(false, "数据不能为空！"));
            return;
        }

        if (BTManager.getInstance().getLastConnection() == null) {
            callback.invoke(new Result<>(false, "请先连接！"));
            return;
        }
        // getBytes() with no argument uses the platform default charset, which on Android is
        // UTF-8.
        BTManager.getInstance().getLastConnection().write(null, str.getBytes(), new WriteCallback() {
            @Override
            public void onWrite(BluetoothDevice bluetoothDevice, @Nullable String uuid, @Nullable byte[] data, boolean isSuccess) {
                if (isSuccess) {
                    //发送成功
                    callback.invoke(new Result<>(true, "发送成功！"));
                }else{
                    callback.invoke(new Result<>(false, "发送失败！请重新连接！"));
                }
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void sendGBKStr(String str, UniJSCallback callback) {
        if (callback == null) return;

        if (TextUtils.isEmpty(str)) {
            callback.invoke(new Result<>(false, "数据不能为空！"));
            return;
        }

        if (BTManager.getInstance().getLastConnection() == null) {
            callback.invoke(new Result<>(false, "请先连接！"));
            return;
        }
        try {
            // If the gbk encoding throws, no write is started and the exception text is returned
            // instead.
            BTManager.getInstance().getLastConnection().write(null,str.getBytes("gbk"), new WriteCallback() {
                @Override
                public void onWrite(BluetoothDevice bluetoothDevice, @Nullable String uuid, @Nullable byte[] data, boolean isSuccess) {
                    if (isSuccess) {
                        //发送成功
                        callback.invoke(new Result<>(true, "发送成功！"));
                    }else{
                        callback.invoke(new Result<>(false, "发送失败！请重新连接！"));
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            callback.invoke(new Result<>(false, "发送失败！", e.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void sendAscallStr(String str, UniJSCallback callback) {
        if (callback == null) return;

        if (TextUtils.isEmpty(str)) {
            callback.invoke(new Result<>(false, "数据不能为空！"));
            return;
        }

        if (BTManager.getInstance().getLastConnection() == null) {
            callback.invoke(new Result<>(false, "请先连接！"));
            return;
        }

        // US_ASCII turns each unmappable character into '?', so "aé" is sent as 0x61 0x3F.
        BTManager.getInstance().getLastConnection().write(null, str.getBytes(StandardCharsets.US_ASCII), new WriteCallback() {
            @Override
            public void onWrite(BluetoothDevice bluetoothDevice, @Nullable String uuid, @Nullable byte[] data, boolean isSuccess) {
                if (isSuccess) {
                    //发送成功
                    callback.invoke(new Result<>(true, "发送成功！"));
                }else{
                    callback.invoke(new Result<>(false, "发送失败！请重新连接！"));
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers with other request codes belong to other components and are passed up without
        // touching permissionCallback.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            if (permissionCallback != null) {
                // Every requested permission must be granted; an interrupted request has no results.
                boolean granted = grantResults.length > 0;
                // One denial makes the whole answer false; for example results of granted and
                // denied give false.
                for (int grantResult : grantResults) granted &= grantResult == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    // 权限已获取
                    permissionCallback.invoke(new Result<>(true, "已经获得权限！"));
                } else {
                    // 权限被拒绝
                    permissionCallback.invoke(new Result<>(false, "权限被拒绝！"));
                }
                // Cleared so a later unrelated answer with the same code cannot reuse an already
                // answered callback.
                permissionCallback = null;
            }
        }
    }

    @Override
    public void onDiscoveryStart() {
        //开始搜索
        Log.d(TAG, "onDiscoveryStart");
        if (scanback != null) {
            // invokeAndKeepAlive keeps the scan callback usable for the device-found and stop
            // events that follow.
            scanback.invokeAndKeepAlive(new Result<>(true, "开始搜索"));
        }
    }

    @Override
    public void onDiscoveryStop() {
        //停止搜索
        Log.d(TAG, "onDiscoveryStop");
        if (scanback != null) {
            // The stop event is the scan's last message, so a plain invoke is used and the field
            // is cleared afterwards.
            scanback.invoke(new Result<>(true, "停止搜索"));
            scanback = null;
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi) {
        //发现蓝牙设备
        Log.d(TAG, "onDeviceFound");
        if (scanback != null) {
            // The signal strength from discovery is attached to the wrapper, since the plain
            // device object does not carry it.
            ExtendedBluetoothDevice extendedBluetoothDevice = new ExtendedBluetoothDevice(device);
            extendedBluetoothDevice.setRssi(rssi);
            scanback.invokeAndKeepAlive(new Result<>(true, "发现蓝牙设备", extendedBluetoothDevice));
        }
    }

    @Override
    public void onDiscoveryError(int errorCode, String errorMsg) {
        //搜索失败
        Log.d(TAG, "onDiscoveryError");
        if (scanback != null) {
            // The library's error code and message are sent in one object as the final, one-shot
            // scan reply.
            JSONObject result = new JSONObject();
            result.put("errorCode", errorCode);
            result.put("errorMsg", errorMsg);
            scanback.invoke(new Result<>(false, "搜索失败", result));
            scanback = null;
        }
    }

    @Override
    public void onBluetoothAdapterStateChanged(int state) {
        // Adapter state from BTManager is only logged; on/off notices to JS come from the
        // broadcast receiver instead.
        Log.d(TAG, "onBluetoothAdapterStateChanged" + state);
    }

    /**
     * Write outcomes are reported through the WriteCallback given to each write, so this observer
     * hook does nothing.
     */
    @Override
    public void onWrite(BluetoothDevice bluetoothDevice, UUIDWrapper uuidWrapper, @Nullable String tag, @Nullable byte[] value, boolean result) {
    }

    /**
     * Each chunk is sent as hex text, raw bytes and a string decoded with the platform default
     * charset. invokeAndKeepAlive lets the same callback keep receiving later chunks.
     */
    @Override
    public void onRead(BluetoothDevice bluetoothDevice, UUIDWrapper uuidWrapper, @Nullable byte[] bytes) {
        //读取成功
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("hexStr", ByteTool.Bytes2Hex(bytes));
            data.put("value", bytes);
            data.put("string", new String(bytes));
            callback.invokeAndKeepAlive(new Result<>(true, "读取成功！", data));
        }
    }

    @Override
    public void onConnectionStateChanged(BluetoothDevice bluetoothDevice, UUIDWrapper uuidWrapper, int state) {
        //连接状态改变
        Log.d(TAG, "onConnectionStateChanged" + state);
        // The library's raw state values are routed as follows: 2 and 3 go to bondback, 4 to the
        // connected notice, and 5 and 0 to the disconnected notice; any other value is only
        // logged.
        switch (state) {
            case 2:
                if (bondback != null) {
                    bondback.invokeAndKeepAlive(new Result<>(true, "配对中"));
                }
                break;
            case 3:
                if (bondback != null) {
                    bondback.invokeAndKeepAlive(new Result<>(true, "成功配对"));
                }
                break;
            case 4:
                if (connectStatusChangeCallback != null) {
                    connectStatusChangeCallback.invokeAndKeepAlive(new Result<>(true, "ACTION_ACL_CONNECTED"));
                }
                break;
            case 5:
            case 0:
                if (connectStatusChangeCallback != null) {
                    connectStatusChangeCallback.invokeAndKeepAlive(new Result<>(true, "ACTION_ACL_DISCONNECTED"));
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the base class; this module starts no activities of its own.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResume() {
        // Only forwards to the base class; nothing is refreshed when the page resumes.
        super.onActivityResume();
    }

    /**
     * Called by MyBtReceiver for BOND_BONDING; sends a non-final "pairing" update to whoever last
     * started a bond request.
     */
    @Override
    public void startBond(BluetoothDevice device) {
        //开始配对
        if (bondback != null) {
            bondback.invokeAndKeepAlive(new Result<>(true, "配对中"));
        }
    }

    /**
     * Called for BOND_BONDED; kept alive, so further broadcasts for the same callback can still
     * arrive.
     */
    @Override
    public void BondSuccess(BluetoothDevice device) {
        //配对成功
        if (bondback != null) {
            bondback.invokeAndKeepAlive(new Result<>(true, "成功配对"));
        }
    }

    /**
     * Called for BOND_NONE, which follows both a failed bond attempt and a completed removeBond.
     */
    @Override
    public void BondFailed(BluetoothDevice device) {
        //配对失败
        if (bondback != null) {
            bondback.invokeAndKeepAlive(new Result<>(false, "配对失败"));
        }
    }

    /**
     * The device is null for adapter broadcasts and is not used; only globeback is told.
     */
    @Override
    public void onBluetoothClose(BluetoothDevice device) {
        //蓝牙已关闭
        if (globeback != null) {
            globeback.invokeAndKeepAlive(new Result<>(true, "蓝牙已关闭"));
        }
    }

    /**
     * Sent once the adapter reaches STATE_ON, which is the only confirmation openBT's enable
     * request gets.
     */
    @Override
    public void onBluetoothOpen(BluetoothDevice device) {
        //蓝牙已打开
        if (globeback != null) {
            globeback.invokeAndKeepAlive(new Result<>(true, "蓝牙已打开"));
        }
    }

    /**
     * Reports any A2DP connection seen by the receiver, including links made outside this module.
     */
    @Override
    public void onA2dpConnected(BluetoothDevice device) {
        //A2dp已连接
        if (globeback != null) {
            globeback.invokeAndKeepAlive(new Result<>(true, "A2dp已连接"));
        }
    }

    /**
     * Sent with a true status, like the other global notices; the message text tells the events
     * apart.
     */
    @Override
    public void onA2dpDisconnected(BluetoothDevice device) {
        //A2dp已断开
        if (globeback != null) {
            globeback.invokeAndKeepAlive(new Result<>(true, "A2dp已断开"));
        }
    }
}
