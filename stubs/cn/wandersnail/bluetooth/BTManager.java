/*
 * Part of a small working replacement for the classic Bluetooth library cn.wandersnail.bluetooth
 * (its version with these members is not served), written over android.bluetooth from the
 * calls BluetoothModule makes.
 */
package cn.wandersnail.bluetooth;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the adapter, the discovery listeners and the connections by address and UUID.
 * Discovery events come from the system's broadcasts.
 */
public class BTManager {
    private static final BTManager instance = new BTManager();

    private Application application;
    private final List<DiscoveryListener> discoveryListeners = new ArrayList<>();
    private final Map<String, Connection> connections = new LinkedHashMap<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                for (DiscoveryListener listener : listeners()) {
                    listener.onDiscoveryStart();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                for (DiscoveryListener listener : listeners()) {
                    listener.onDiscoveryStop();
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                if (device != null) {
                    for (DiscoveryListener listener : listeners()) {
                        listener.onDeviceFound(device, rssi);
                    }
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                for (Connection connection : connectionList()) {
                    connection.onAdapterStateChanged(state);
                }
            }
        }
    };

    private BTManager() {
    }

    public static BTManager getInstance() {
        return instance;
    }

    public synchronized boolean isInitialized() {
        return application != null;
    }

    public synchronized void initialize(Application application) {
        this.application = application;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            application.registerReceiver(receiver, filter);
        }
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothOn() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isDiscovering() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isDiscovering();
    }

    public synchronized void addDiscoveryListener(DiscoveryListener listener) {
        if (!discoveryListeners.contains(listener)) {
            discoveryListeners.add(listener);
        }
    }

    public synchronized void removeDiscoveryListener(DiscoveryListener listener) {
        discoveryListeners.remove(listener);
    }

    private synchronized List<DiscoveryListener> listeners() {
        return new ArrayList<>(discoveryListeners);
    }

    /** Started, found devices and finished arrive as broadcasts; a refused start is an error. */
    public void startDiscovery() {
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
        if (application == null || application.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            for (DiscoveryListener listener : listeners()) {
                listener.onDiscoveryError(DiscoveryListener.ERROR_LACK_PERMISSION, "lack of permission " + permission);
            }
            return;
        }
        if (!getBluetoothAdapter().startDiscovery()) {
            for (DiscoveryListener listener : listeners()) {
                listener.onDiscoveryError(DiscoveryListener.ERROR_START_FAILED, "discovery could not start");
            }
        }
    }

    public void stopDiscovery() {
        getBluetoothAdapter().cancelDiscovery();
    }

    public int getBondState(String mac) {
        return getBluetoothAdapter().getRemoteDevice(mac).getBondState();
    }

    /** The outcome arrives as ACTION_BOND_STATE_CHANGED broadcasts. */
    public boolean createBond(String mac) {
        return getBluetoothAdapter().getRemoteDevice(mac).createBond();
    }

    public boolean removeBond(String mac) {
        BluetoothDevice device = getBluetoothAdapter().getRemoteDevice(mac);
        try {
            // hidden API, reached by reflection
            return (Boolean) device.getClass().getMethod("removeBond").invoke(device);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private static String key(String mac, UUIDWrapper uuidWrapper) {
        return mac.toUpperCase(Locale.ROOT) + "/" + uuidWrapper.getUuid();
    }

    /**
     * Gives null for an address that is not valid. A connection to the same address and UUID
     * replaces the one before it.
     */
    public Connection createConnection(String mac, UUIDWrapper uuidWrapper, EventObserver observer) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        String address = mac.toUpperCase(Locale.ROOT);
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        Connection connection = new Connection(adapter, adapter.getRemoteDevice(address), uuidWrapper, observer);
        Connection old;
        synchronized (this) {
            String key = key(address, uuidWrapper);
            old = connections.remove(key);
            connections.put(key, connection);
        }
        if (old != null) {
            old.release();
        }
        return connection;
    }

    public synchronized Connection getConnection(String mac, UUIDWrapper uuidWrapper) {
        return connections.get(key(mac, uuidWrapper));
    }

    private synchronized List<Connection> connectionList() {
        return new ArrayList<>(connections.values());
    }

    public Connection getFirstConnection() {
        List<Connection> list = connectionList();
        return list.isEmpty() ? null : list.get(0);
    }

    public Connection getLastConnection() {
        List<Connection> list = connectionList();
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public void releaseConnection(String mac, UUIDWrapper uuidWrapper) {
        Connection connection;
        synchronized (this) {
            connection = connections.remove(key(mac, uuidWrapper));
        }
        if (connection != null) {
            connection.release();
        }
    }

    public void releaseAllConnections() {
        List<Connection> list;
        synchronized (this) {
            list = new ArrayList<>(connections.values());
            connections.clear();
        }
        for (Connection connection : list) {
            connection.release();
        }
    }

    /** Releases every connection. */
    public void release() {
        releaseAllConnections();
    }

    /** Undoes initialize, so that the next initialize starts afresh. */
    public synchronized void destroy() {
        if (application != null) {
            try {
                application.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // was not registered
            }
            application = null;
        }
        discoveryListeners.clear();
    }
}
