/*
 * Keeps one shared manager that turns BLE scan results into per-MAC device entries and connection
 * clients, then connects to those clients and writes to them. startScan fills two maps keyed by
 * MAC: deviceInfos, which holds the advertised data merged with any saved DeviceDatabase row, and
 * clients, which holds a client whose class is picked from the advertised name. connect,
 * connectAll and reconnectAll open those clients, and the send methods write only to clients that
 * report a connected data service. Observers are notified on the UI thread, with "adapter" for a
 * state change and no argument for a newly found device. clientLock guards map writes and
 * iterations in most methods, and close swaps both maps for empty ones.
 */
package com.Welrerio.LEDBluetoothV2.COMM;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Common.CommonUtils;
import com.Welrerio.LEDBluetoothV2.Common.PrefsStore;
import com.Welrerio.LEDBluetoothV2.Data.DeviceDatabase;
import com.Welrerio.LEDBluetoothV2.Data.DeviceRecord;
import com.Welrerio.LEDBluetoothV2.ble.LedBleClient;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;

import smb.bytes.ByteConvert;

public class ConnectionManager extends Observable {

    /**
     * Set only by init, so getInstance returns null until init has run once.
     */
    private static ConnectionManager instance;
    private static Object instanceLock = new Object();


    /**
     * Static, so any instance created by a later init shares the same lock with the one it
     * replaced.
     */
    private static Object clientLock = new Object();

    private Context context;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * All clients host devices currently discovered.
     */
    private LinkedHashMap<String, BLEPeripheralClient> clients = new LinkedHashMap<String, BLEPeripheralClient>();
    /**
     * Keyed by the MAC exactly as the scan reported it; findDeviceInfo compares
     * case-insensitively, but direct get calls do not.
     */
    private HashMap<String, LedDeviceInfo> deviceInfos = new HashMap<>();

    public static ConnectionManager getInstance() {
        return instance;
    }


    public static ConnectionManager init(BluetoothAdapter adapter, Context context) {
        synchronized (instanceLock) {
            // An earlier instance is closed first, so its scan, BleManager and clients are
            // released before the new manager takes over.
            if (instance != null) {
                instance.close();
            }
            instance = new ConnectionManager();
            instance.initialize(adapter, context);
        }
        return instance;
    }

    private void initialize(BluetoothAdapter adapter, Context context) {
        this.context = context;
        bluetoothAdapter = adapter;
    
        // The flag is cleared as it is read, so the saved list is loaded by only the first
        // initialize after the flag was set.
        if (PrefsStore.initialized) {
            PrefsStore.initialized = false;
            String mac = PrefsStore.getInstance().getString("LAST_MAC_LIST", "");
            Log.e("macList", "mac = " + mac);
            if (!TextUtils.isEmpty(mac)) {
                // The preference holds MACs joined by commas, e.g. "A,B" gives ["A","B"]; when it
                // is empty, lastMacs stays null.
                String[] hexStrings = mac.split(",");
                List<String> mList = Arrays.asList(hexStrings);
                // Copied into an ArrayList because the list from Arrays.asList has a fixed size.
                lastMacs = new ArrayList<String>(mList);
            }
        }
    }

    public void updateDeviceState(String mac, LedDeviceInfo.DeviceState state) {
        // A MAC with no entry changes no state, but observers are still notified.
        LedDeviceInfo info = deviceInfos.get(mac);
        if (info != null) {
            info.setState(state);
        }

        // setChanged is needed because Observable skips notifyObservers otherwise; both run on the
        // UI thread so observers can touch views.
        App.runOnUiThread(() -> {
            setChanged();
            notifyObservers("adapter");
        });
    }

    public void trimConnections(List<String> keep) {
        // Counts keep as a whole, connected or not: keep of 2 plus 3 other connected gives 5 > 4,
        // so the 3 are closed; 2 plus 2 gives 4, so nothing is closed.
        ArrayList<String> obsolete = getConnectedExcept(keep);
        if (obsolete.size() + keep.size() > 4)
            closeClients(obsolete);

    }


    /**
     * Blocks for up to 8000 ms while connecting, so it must not run on the UI thread. It returns
     * false for a MAC that the scan never produced, and false when the connect throws.
     */
    public boolean connect(String mac) {
        BLEPeripheralClient client = clients.get(mac);
        if (client != null) {
            // An already connected client is not reconnected; its row is just marked connected.
            if (!client.isConnectedDataService()) {
                try {
                    boolean connected = client.ConnectSynch(App.getInstance(), 8000);
                    // LedBleClient marks its own row; the other clients' rows are marked here.
                    if (!(client instanceof LedBleClient)) {
                        updateDeviceState(mac, connected ? LedDeviceInfo.DeviceState.STATE_CONNECTED : LedDeviceInfo.DeviceState.STATE_NO_CONNECT);
                    }
                    return connected;
                } catch (Exception e) {
                    AppLog.error(e.getMessage());
                    return false;
                }
            } else {
                updateDeviceState(mac, LedDeviceInfo.DeviceState.STATE_CONNECTED);
                return true;
            }
        }
        return false;
    }

    /**
     * Data only sent to the host client devices that are currently CONNECTED.
     */
    public boolean sendData(String mac, byte[] data) {
        // True means a connected client took the bytes; it does not tell whether the client's own
        // write succeeded.
        boolean sendOK = false;
        synchronized (clientLock) {
            BLEPeripheralClient client = clients.get(mac);
            if (client != null && client.isConnectedDataService()) {
                client.sendData(data);
                sendOK = true;
            }
        }
        return sendOK;
    }

    /**
     * Cleared when a device fails to connect during connectAll; reset afterwards.
     */
    private boolean allConnected = true;

    public boolean connectAll(ArrayList<String> macAdrs) {
        // Every MAC is tried in order and a failure does not stop the loop; each attempt is
        // followed by a 200 ms pause, success or not.
        for (String macAdr : macAdrs) {
            if (!connect(macAdr)) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                allConnected = false;
                continue;
            } else {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
        }
        // The flag is set back to true on both paths, so each call starts clean; e.g. [A,B,C] with
        // B failing tries all three and returns false.
        if (allConnected)
            allConnected = true;
        else {
            allConnected = true;
            return false;
        }
        return true;
    }

    public boolean sendToAll(String[] macAdrs, byte[] data) {
        // True only when every MAC had a connected client; the missing ones are skipped and the
        // rest still get the data, and an empty array gives true.
        boolean allSent = true;
        synchronized (clientLock) {
            for (String macAdr : macAdrs) {
                BLEPeripheralClient client = clients.get(macAdr);
                if (client != null && client.isConnectedDataService()) {
                    AppLog.debug("SMB", "sendData:" + ByteConvert.bytesToHex(data));
                    client.sendData(data);
                } else {
                    allSent = false;
                }
            }
        }

        return allSent;
    }

    public BLEPeripheralClient getClient(String mac) {
        return clients.get(mac);
    }


    public ArrayList<String> getConnectedExcept(List<String> keep) {
        // The result follows the clients map's insertion order, which is the order the scan first
        // produced each MAC.
        ArrayList<String> macaddrs = new ArrayList<String>();
        synchronized (clientLock) {
            for (String key : clients.keySet()) {
                if (keep.contains(key)) continue;
                BLEPeripheralClient client = clients.get(key);
                if (client != null && client.isConnectedDataService()) {
                    macaddrs.add(key);
                }
            }
        }
        return macaddrs;
    }

    public void startScan() {
        // Any running scan is cancelled first, so repeated calls do not stack scans.
        stopScan();
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                Log.e("scan", "onScanStarted");
            }

            @Override
            public void onScanning(BleDevice result) {

                String deviceName = result.getName();
                // Adverts without a name are dropped, so they get neither an entry nor a client.
                if (deviceName == null) return;

                String mac = result.getMac();
                LedDeviceInfo deviceInfo = new LedDeviceInfo();
                deviceInfo.setMacAddress(mac);
                deviceInfo.setDeviceName(deviceName);

                // A saved record overrides local name, type, group and version; without one those
                // fields keep LedDeviceInfo's defaults.
                DeviceRecord savedDevice = DeviceDatabase.findByMac(mac, App.getInstance());
                if (savedDevice != null) {
                    deviceInfo.setLocalName(savedDevice.getLocalName());
                    deviceInfo.setDeviceType(savedDevice.getDeviceType());
                    deviceInfo.setGroupName(savedDevice.getGroupUniId());
                    deviceInfo.setVersion(savedDevice.getLedVersion());
                }

                // Only the first sighting of a MAC is stored and announced; later sightings return
                // early and never refresh the entry or build a client.
                if (!deviceInfos.containsKey(mac)) {
                    synchronized (clientLock) {
                        deviceInfos.put(mac, deviceInfo);
                    }
                    App.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ConnectionManager.this.setChanged();
                            ConnectionManager.this.notifyObservers();
                        }
                    });
                    // A saved record with an empty name takes the advertised name.
                    if (savedDevice != null && (savedDevice.getDeviceName() == null || savedDevice.getDeviceName().isEmpty())) {
                        DeviceDatabase.updateName(savedDevice, deviceInfo.getDeviceName(), App.getInstance());
                    }
                } else {
                    return;
                }

                // Each MAC gets one client for the manager's life, until close replaces the map.
                if (!clients.containsKey(mac)) {
                    BLEPeripheralClient newClient;
                    if (deviceName == null) {
                        newClient = new BLEPeripheralClientTimer(result.getDevice());
                    } else {
                        // The client class is chosen by advertised name: timer-client names use the
                        // timer client, and other LED-named and unknown devices use LedBleClient
                        // with a different flag.
                        if (CommonUtils.isTimerClientName(deviceName)) {
                            newClient = new BLEPeripheralClientTimer(result.getDevice());
                        } else if (LedDeviceInfo.isLedDeviceName(deviceName)) {
                            newClient = new LedBleClient(result, true);
                        } else {
                            newClient = new LedBleClient(result, false);
                        }
                    }
                    synchronized (clientLock) {
                        clients.put(mac, newClient);
                    }
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> results) {
                // The flag is cleared once, when the first scan that sees it set finishes.
                if (PrefsStore.enabled) {
                    PrefsStore.enabled = false;
                    Log.e("onScanFinished", "isFirstConnect = false");
                }
            }
        });
    }

    private ArrayList<String> lastMacs;

    public void reconnectAll(ArrayList<String> macs) {
        // Runs one connect after another with no pause and ignores their results; each can block
        // up to 8000 ms.
        for (String mac : macs) {
            connect(mac);
        }
    }

    public boolean sendDataSplit(String[] macAdrs, byte[] data) {
        boolean allSent = true;
        synchronized (clientLock) {
            for (String macAdr : macAdrs) {
                BLEPeripheralClient client = clients.get(macAdr);
                if (client != null && client.isConnectedDataService()) {
                    LedDeviceInfo ledDeviceInfo = deviceInfos.get(macAdr);
                    if (ledDeviceInfo != null) {
                        // "||" binds tighter than "?:". For LEDBLE or LEDShoe names the data is
                        // split unless the type is 21 and the version is below 7, e.g. type 21
                        // version 5 sends plainly, version 7 splits, and type 3 splits. Other
                        // names split only when they start with LEDSpeaker.
                        if (ledDeviceInfo.getDeviceName().startsWith("LEDBLE") || ledDeviceInfo.getDeviceName().startsWith("LEDShoe")
                                ? !(ledDeviceInfo.getDeviceType() == 21 && (ledDeviceInfo.getDeviceType() != 21 || ledDeviceInfo.getVersion() < 7))
                                : ledDeviceInfo.getDeviceName().startsWith("LEDSpeaker")) {
                            client.sendDataWithSpliteData(data, 1);
                        } else {
                            client.sendData(data);
                        }

                        AppLog.debug("SMB", "sendDataWithSpliteData:" + ByteConvert.bytesToHex(data));
                    } else {
                        AppLog.debug("SMB", "sendDataWithSpliteData:" + ByteConvert.bytesToHex(data));
                        client.sendData(data);
                    }
                } else {
                    allSent = false;
                }
            }
        }

        return allSent;
    }

    public LedDeviceInfo findDeviceInfo(String mac) {
        synchronized (clientLock) {
            // 遍历LedDeviceInfo中的列表
            for (LedDeviceInfo device : deviceInfos.values()) {
                // 判断此设备信息中的序列号是否与给定的序列号相等
                if (device.getMacAddress().equalsIgnoreCase(mac)) {
                    // 找到了匹配项，返回相应的设备信息
                    return device;
                }
            }

            // 如果未找到匹配项，返回null
            return null;
        }
    }



    public void stopScan() {
        Log.e("ConnectionManager", "stopScan");
        // Cancels only when BleManager reports an active scan.
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan();
        }
    }

    public void closeClients(List<String> obsolete) {
        synchronized (clientLock) {
            // Clients are closed but left in the map, so a later connect reuses the same client
            // object.
            for (String key : obsolete) {
                BLEPeripheralClient client = clients.get(key);
                if (client != null) {
                    client.close();
                }
            }
        }
    }

    public Collection<LedDeviceInfo> getDeviceInfos() {
        // Returns the live values view of the current map; after close, a view obtained earlier
        // still shows the old entries.
        return deviceInfos.values();
    }

    public ArrayList<String> getConnectedNames() {
        ArrayList<String> connected = new ArrayList<String>();
        synchronized (clientLock) {
            for (LedDeviceInfo deviceInfo : deviceInfos.values()) {
                // Collects MAC addresses, not names, of every entry whose device type is nonzero.
                if (deviceInfo.getDeviceType() != 0) {
                    connected.add(deviceInfo.getMacAddress());
                }
            }
        }
        return connected;
    }

    /**
     * Stops scanning, closes and drops all clients, and drops the device infos.
     */
    public synchronized void close() {
        AppLog.info("ConnectionManager close");
        synchronized (clientLock) {
            stopScan();
            if (this.clients == null)
                return;
            // BleManager is destroyed, and each client is closed before it is dropped.
            BleManager.getInstance().destroy();
            for (BLEPeripheralClient client : this.clients.values())
                client.close();
            // Fresh maps are created instead of clearing the old ones, so views handed out earlier
            // are left unchanged.
            this.clients = new LinkedHashMap<String, BLEPeripheralClient>();
            this.deviceInfos = new HashMap<>();
        }
    }
}
