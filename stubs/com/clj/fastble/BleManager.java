/*
 * Offers one shared BleManager. init() must run first, because it sets the context and the
 * main-thread handler that every other call posts through. A connection counts as connected only
 * after service discovery. Each connection queues its writes and sends one packet at a time,
 * starting the next packet from the previous write's callback or its timeout.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the FastBle library (com.clj.fastble, not served by a registry), with the members
 * the app calls. It does the work over android.bluetooth: an LE scan that reports each device whose
 * advertised name the scan rule accepts until the rule's timeout, GATT connections that succeed
 * once the services are discovered, notifications switched on through the 2902 descriptor, and
 * writes split into 20-byte packets. Every callback runs on the main thread.
 */
public class BleManager {
    private static final BleManager INSTANCE = new BleManager();
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET_SIZE = 20;
    private static final String TAG = "FastBle";

    private Context context;
    private Handler handler;
    private boolean logEnabled;
    private int maxConnectCount = 7;
    private int operateTimeout = 5000;
    private long connectOverTime = 10000;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();

    private BleScanState scanState = BleScanState.STATE_IDLE;
    private BleScanCallback scanCallback;
    private ScanCallback platformScanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };

    private final Map<String, Connection> connections = new LinkedHashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        destroy();
        context = application;
        handler = new Handler(Looper.getMainLooper());
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    /** Sets how many devices may be connected at once: a further connection drops the longest-held one. */
    public BleManager setMaxConnectCount(int count) {
        // Keeps any count as given, whereas FastBle itself lowers a count above 7 to 7.
        maxConnectCount = count;
        return this;
    }

    /** Sets how long, in ms, a notify or write waits for the device's answer. */
    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    private void log(String msg) {
        if (logEnabled) Log.d(TAG, msg);
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public void scan(final BleScanCallback callback) {
        BluetoothAdapter adapter = adapter();
        final BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null || scanState == BleScanState.STATE_SCANNING) {
            post(() -> callback.onScanStarted(false));
            return;
        }
        scanCallback = callback;
        scanResults.clear();
        scanState = BleScanState.STATE_SCANNING;
        platformScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                post(() -> found(result));
            }

            @Override
            public void onScanFailed(int errorCode) {
                log("scan failed: " + errorCode);
                post(() -> cancelScan());
            }
        };
        post(() -> callback.onScanStarted(true));
        scanner.startScan(null, new ScanSettings.Builder().build(), platformScanCallback);
        handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    private void found(ScanResult result) {
        if (scanState != BleScanState.STATE_SCANNING) return;
        BluetoothDevice device = result.getDevice();
        String name = result.getScanRecord() != null && result.getScanRecord().getDeviceName() != null
                ? result.getScanRecord().getDeviceName() : device.getName();
        if (!scanRule.matches(name)) return;
        for (BleDevice known : scanResults) {
            if (known.getMac().equals(device.getAddress())) return;
        }
        BleDevice bleDevice = new BleDevice(device, name);
        scanResults.add(bleDevice);
        log("found " + name + " " + device.getAddress());
        scanCallback.onScanning(bleDevice);
    }

    public void cancelScan() {
        if (scanState != BleScanState.STATE_SCANNING) return;
        scanState = BleScanState.STATE_IDLE;
        handler.removeCallbacks(scanTimeout);
        BluetoothAdapter adapter = adapter();
        if (adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(platformScanCallback);
        }
        final BleScanCallback callback = scanCallback;
        final List<BleDevice> results = new ArrayList<>(scanResults);
        post(() -> callback.onScanFinished(results));
    }

    public BluetoothGatt connect(final BleDevice bleDevice, final BleGattCallback callback) {
        post(callback::onStartConnect);
        List<BleDevice> connected = getAllConnectedDevice();
        if (connected.size() >= maxConnectCount) {
            disconnect(connected.get(0));
        }
        Connection connection = new Connection(bleDevice, callback);
        Connection old;
        synchronized (connections) {
            old = connections.put(bleDevice.getMac(), connection);
        }
        if (old != null) old.close();
        connection.open();
        return connection.gatt;
    }

    private Connection connection(BleDevice bleDevice) {
        synchronized (connections) {
            Connection connection = connections.get(bleDevice.getMac());
            return connection != null && connection.connected ? connection : null;
        }
    }

    public boolean isConnected(BleDevice bleDevice) {
        return connection(bleDevice) != null;
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        synchronized (connections) {
            for (Connection connection : connections.values()) {
                if (connection.connected) devices.add(connection.device);
            }
        }
        return devices;
    }

    public void disconnect(BleDevice bleDevice) {
        final Connection connection;
        synchronized (connections) {
            connection = connections.remove(bleDevice.getMac());
        }
        if (connection == null) return;
        final boolean wasConnected = connection.connected;
        connection.close();
        if (wasConnected) {
            post(() -> connection.callback.onDisConnected(true, connection.device, connection.gatt, 0));
        }
    }

    /** Disconnects every device. */
    public void disconnectAllDevice() {
        List<Connection> all;
        synchronized (connections) {
            all = new ArrayList<>(connections.values());
        }
        for (Connection connection : all) disconnect(connection.device);
    }

    public void destroy() {
        if (handler == null) return;
        cancelScan();
        disconnectAllDevice();
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid, final BleNotifyCallback callback) {
        Connection connection = connection(bleDevice);
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.find(serviceUuid, characteristicUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            post(() -> callback.onNotifyFailure(new BleException("this characteristic does not support notify")));
            return;
        }
        connection.notifyCallbacks.put(characteristic.getUuid(), callback);
        connection.pendingNotify = callback;
        handler.postDelayed(connection.notifyTimeout, operateTimeout);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.notifyDone(BluetoothGatt.GATT_FAILURE);
        }
    }

    public void stopNotify(BleDevice bleDevice, String serviceUuid, String characteristicUuid) {
        Connection connection = connection(bleDevice);
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.find(serviceUuid, characteristicUuid);
        if (characteristic == null) return;
        connection.notifyCallbacks.remove(characteristic.getUuid());
        connection.gatt.setCharacteristicNotification(characteristic, false);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            connection.gatt.writeDescriptor(descriptor);
        }
    }

    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data, final BleWriteCallback callback) {
        Connection connection = connection(bleDevice);
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.find(serviceUuid, characteristicUuid);
        if (characteristic == null || data == null) {
            post(() -> callback.onWriteFailure(new BleException("characteristic not found or no data")));
            return;
        }
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < data.length; i += PACKET_SIZE) {
            byte[] packet = new byte[Math.min(PACKET_SIZE, data.length - i)];
            System.arraycopy(data, i, packet, 0, packet.length);
            packets.add(packet);
        }
        final Write write = new Write(characteristic, packets, callback);
        post(() -> {
            connection.writes.add(write);
            if (!connection.writing) connection.nextPacket();
        });
    }

    private static class Write {
        final BluetoothGattCharacteristic characteristic;
        final List<byte[]> packets;
        final BleWriteCallback callback;
        int sent;

        Write(BluetoothGattCharacteristic characteristic, List<byte[]> packets, BleWriteCallback callback) {
            this.characteristic = characteristic;
            this.packets = packets;
            this.callback = callback;
        }
    }

    /** One GATT link; its platform callbacks are handed on to the main thread. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        volatile boolean connected;
        boolean closed;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        BleNotifyCallback pendingNotify;
        final ArrayDeque<Write> writes = new ArrayDeque<>();
        boolean writing;

        final Runnable connectTimeout = () -> fail("connect time out");
        final Runnable notifyTimeout = () -> notifyDone(BluetoothGatt.GATT_FAILURE);
        final Runnable writeTimeout = () -> written(BluetoothGatt.GATT_FAILURE);

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void open() {
            gatt = device.getDevice().connectGatt(context, scanRule.isAutoConnect(), this);
            handler.postDelayed(connectTimeout, connectOverTime);
        }

        void close() {
            closed = true;
            connected = false;
            handler.removeCallbacks(connectTimeout);
            handler.removeCallbacks(notifyTimeout);
            handler.removeCallbacks(writeTimeout);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        void fail(String why) {
            if (closed) return;
            synchronized (connections) {
                if (connections.get(device.getMac()) == this) connections.remove(device.getMac());
            }
            close();
            callback.onConnectFail(device, new BleException(why));
        }

        BluetoothGattCharacteristic find(String serviceUuid, String characteristicUuid) {
            if (serviceUuid == null || characteristicUuid == null) return null;
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt bluetoothGatt, final int status, final int newState) {
            post(() -> {
                if (closed) return;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!connected && !bluetoothGatt.discoverServices()) fail("discover services failed");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (connected) {
                        synchronized (connections) {
                            connections.remove(device.getMac());
                        }
                        close();
                        callback.onDisConnected(false, device, bluetoothGatt, status);
                    } else {
                        fail("connect failed, status " + status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt bluetoothGatt, final int status) {
            post(() -> {
                if (closed || connected) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("discover services failed, status " + status);
                    return;
                }
                handler.removeCallbacks(connectTimeout);
                connected = true;
                log("connected " + device.getMac());
                callback.onConnectSuccess(device, bluetoothGatt, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, final int status) {
            post(() -> notifyDone(status));
        }

        void notifyDone(int status) {
            BleNotifyCallback cb = pendingNotify;
            if (cb == null) return;
            pendingNotify = null;
            handler.removeCallbacks(notifyTimeout);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                cb.onNotifySuccess();
            } else {
                cb.onNotifyFailure(new BleException("notify failed, status " + status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            post(() -> {
                BleNotifyCallback cb = notifyCallbacks.get(characteristic.getUuid());
                if (cb != null && !closed) cb.onCharacteristicChanged(value);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, final int status) {
            post(() -> written(status));
        }

        void nextPacket() {
            Write write = writes.peek();
            if (write == null || closed) return;
            writing = true;
            handler.postDelayed(writeTimeout, operateTimeout);
            write.characteristic.setValue(write.packets.get(write.sent));
            if (!gatt.writeCharacteristic(write.characteristic)) written(BluetoothGatt.GATT_FAILURE);
        }

        void written(int status) {
            if (!writing) return;
            writing = false;
            handler.removeCallbacks(writeTimeout);
            Write write = writes.peek();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                writes.poll();
                write.callback.onWriteFailure(new BleException("write failed, status " + status));
            } else {
                write.sent++;
                if (write.sent == write.packets.size()) writes.poll();
                write.callback.onWriteSuccess(write.sent, write.packets.size(), write.packets.get(write.sent - 1));
            }
            nextPacket();
        }
    }
}
