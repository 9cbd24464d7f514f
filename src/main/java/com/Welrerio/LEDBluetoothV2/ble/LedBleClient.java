/*
 * Connects to one LED peripheral through the FastBle BleManager and turns the connection into a
 * blocking call. ConnectSynch starts a connect, and the GATT callback scans the discovered
 * services for a notify characteristic and a write characteristic, saving their UUIDs and the
 * write characteristic in fields that the other methods share. A found notify characteristic
 * triggers startNotify, and its success wakes the thread waiting in ConnectSynch on connectLock; a
 * connect failure wakes it too. Incoming notifications are passed to observers, and sendData posts
 * writes to the main thread using the saved UUIDs or characteristic. A disconnect clears the saved
 * state, so the next connect must discover it again.
 */
package com.Welrerio.LEDBluetoothV2.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.ObserversMessage;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.List;

import smb.bytes.ByteConvert;

public class LedBleClient extends BLEPeripheralClient
{
    /**
     * The wrapped scan result; BleManager calls and device state updates go through it, keyed by
     * its MAC address.
     */
    private BleDevice bleDevice;

    /**
     * Set in onConnectSuccess and cleared on disconnect, so it is null before the first
     * connection; getBluetoothGatt returns it.
     */
    private BluetoothGatt currentGatt;
    /**
     * UUID strings found during discovery; a null value means that characteristic has not been
     * found since the last disconnect.
     */
    private String writeServiceUuid;
    private String writeCharUuid;
    private String notifyServiceUuid;
    private String notifyCharUuid;
    /**
     * Refers to this client so the anonymous callbacks, where this means the callback object, can
     * call setChanged and notifyObservers.
     */
    private LedBleClient observable = this;

    /**
     * Recomputed from the device name on each ConnectSynch; it is false only for names outside the
     * three prefixes, and then sendData sends payloads over 20 bytes through the direct GATT
     * write.
     */
    private boolean isLedDevice = true;

    /**
     * Main-looper handler: notify setup runs here after a 200 ms delay, and every sendData write
     * is posted here.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public LedBleClient(BleDevice device, boolean autoConnect) {
        super(device.getDevice(), autoConnect);
        bleDevice = device;
    }

    @Override
    public BluetoothGatt getBluetoothGatt() {
        return currentGatt;
    }

    /**
     * Monitor that the connecting thread waits on; notify success and connect failure signal it to
     * end the wait before the timeout.
     */
    private final Object connectLock = new Object();

    /**
     * Result of the last wait in ConnectSynch; the failure and disconnect callbacks reset it to
     * false.
     */
    private boolean connected = false;

    /**
     * True from notify success until notify failure, stopNotify or disconnect; ConnectSynch needs
     * it to be true to succeed.
     */
    private boolean notifyReady = false;

    /**
     * Extra connect attempts made in the current ConnectSynch call chain, capped at 5 and reset to
     * 0 when the chain returns.
     */
    private int retryCount = 0;

    /**
     * Kept from discovery for the direct write path and as the second success condition in
     * ConnectSynch.
     */
    private BluetoothGattCharacteristic writeCharacteristic;

    /**
     * True once a GATT is stored and both the notify and write services were found; whether
     * notifications are enabled is not checked.
     */
    @Override
    public boolean isConnectedDataService() {
        return currentGatt != null && notifyServiceUuid != null && writeServiceUuid != null;
    }


    /**
     * Schedules notification setup 200 ms later on the main thread. The runnable reads the UUID
     * fields when it runs, so if discovery matched several notify characteristics, every scheduled
     * run uses the last one found.
     */
    private void startNotify() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the run if a disconnect cleared the UUIDs in the meantime, which also ends
                // the repeating attempts started from onNotifyFailure.
                if (notifyCharUuid == null || notifyServiceUuid == null)
                    return;

                BleManager.getInstance().notify(bleDevice, notifyServiceUuid, notifyCharUuid, new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        notifyReady = true;
                        wakeConnectWaiter();
                        Log.e("Notify" , "onNotifySuccess");
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        // Each failure schedules another attempt 200 ms later, so attempts repeat
                        // until one succeeds or the UUIDs are cleared.
                        notifyReady = false;
                        // 失败后重新开启通知
                        startNotify();
                        Log.e("Notify" , bleDevice.getName() + "BleException:" + exception.toString());
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        Log.e("Notify" , "data:" + ByteConvert.bytesToHex(data) + "  by:" + bleDevice.getName());
                        // Each notification payload goes to observers as an ObserversMessage with
                        // code 0 and the raw bytes.
                        observable.setChanged();
                        observable.notifyObservers(new ObserversMessage(0, data));
                    }

                });
            }
        },200);
    }

    /**
     * Does nothing when the notify UUIDs are unknown; otherwise it stops notifications and clears
     * notifyReady.
     */
    private void stopNotify() {
        if (notifyCharUuid == null || notifyServiceUuid == null)
            return;

        BleManager.getInstance().stopNotify(bleDevice, notifyServiceUuid, notifyCharUuid);
        notifyReady = false;
    }

    private void wakeConnectWaiter() {
        synchronized (connectLock) {
            connectLock.notify();
        }
    }

    /**
     * Blocks the caller until notifications are enabled, the connect fails or timeout milliseconds
     * pass, then reports success only if notifications and the write characteristic are both
     * ready. The class-level lock makes connects of all instances run one at a time, and the retry
     * call re-enters the same lock. A timeout of 0 makes Object.wait wait with no limit.
     */
    @Override
    public boolean ConnectSynch(Context context, int timeout)
    {
        synchronized (LedBleClient.class)
        {
            // The device name must be non-null here; a name starting with LEDBLE, LEDShoe or
            // LEDSpeaker keeps every write on the BleManager path.
            isLedDevice = bleDevice.getName().startsWith("LEDBLE") || bleDevice.getName().startsWith("LEDShoe") ||  bleDevice.getName().startsWith("LEDSpeaker");
            // An existing connection returns true at once, without discovering services again or
            // checking notifyReady.
            if (BleManager.getInstance().isConnected(bleDevice)) {
                ConnectionManager.getInstance().updateDeviceState(bleDevice.getMac(), LedDeviceInfo.DeviceState.STATE_CONNECTED);
                return true;
            }

            // These callbacks arrive asynchronously while this thread waits below, and they share
            // state with it through the fields.
            BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
                @Override
                public void onStartConnect() {

                    Log.e("BleConnect" , "onStartConnect-");

                    ConnectionManager.getInstance().updateDeviceState(bleDevice.getMac(), LedDeviceInfo.DeviceState.STATE_CONNECTING);


                }

                // Stores the GATT and scans its services; it does not wake the waiter itself,
                // which happens only when notification setup succeeds.
                @Override
                public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {

                    Log.e("BleConnect" , "onConnectSuccess:" + bleDevice.getMac());

                    currentGatt = gatt;


                    // 查找通知特征 (FFE4/FFD4) 与写入特征 (FFE9/FFD9)
                    List<BluetoothGattService> serviceList = gatt.getServices();
                    for (int i = 0; i < serviceList.size(); i++)
                    {
                        BluetoothGattService service = serviceList.get(i);

                        // Takes the first four hex digits of the high 64 bits. For a 16-bit UUID
                        // in the base form 0000FFE0-0000-1000-..., the high bits are
                        // 0x0000FFE000001000; Long.toHexString drops the leading zeros to give
                        // ffe000001000, and the prefix is ffe0.
                        String serviceUuidStr = Long.toHexString(service.getUuid().getMostSignificantBits()).substring(0, 4);

                        if (serviceUuidStr.equalsIgnoreCase("FFE0") ||
                                serviceUuidStr.equalsIgnoreCase("FFD0"))
                        {
                            List<BluetoothGattCharacteristic> caracList = service.getCharacteristics();
                            for (int j = 0; j < caracList.size(); j++) {
                                BluetoothGattCharacteristic caract = caracList.get(j);

                                String uuidStr = Long.toHexString(caract.getUuid().getMostSignificantBits()).substring(0, 4);
                                if (uuidStr.equalsIgnoreCase("FFE4") ||
                                        uuidStr.equalsIgnoreCase("FFD4")) {

                                    // A later match overwrites these, and each match schedules its
                                    // own notify attempt.
                                    notifyServiceUuid = service.getUuid().toString();
                                    notifyCharUuid = caract.getUuid().toString();


                                    startNotify();
                                }
                            }
                        }

                        if (serviceUuidStr.equalsIgnoreCase("FFE5") ||
                                serviceUuidStr.equalsIgnoreCase("FFD5"))
                        {
                            List<BluetoothGattCharacteristic> caracList = service.getCharacteristics();
                            for (int j = 0; j < caracList.size(); j++) {
                                BluetoothGattCharacteristic caract = caracList.get(j);
                                String uuidStr = Long.toHexString(caract.getUuid().getMostSignificantBits()).substring(0, 4);
                                if (uuidStr.equalsIgnoreCase("FFE9") ||
                                        uuidStr.equalsIgnoreCase("FFD9")) {


                                    // If several write characteristics match, the last one found
                                    // is kept.
                                    writeServiceUuid = service.getUuid().toString();
                                    writeCharUuid = caract.getUuid().toString();
                                    writeCharacteristic = caract;
                                }
                            }
                        }
                    }
                }

                // Marks the device as not connected and disconnects before waking the waiter,
                // which then sees notifyReady false and may retry.
                @Override
                public void onConnectFail(BleDevice bleDevice, BleException exception) {

                    Log.e(bleDevice.getName() + " onConnectFail" , exception.toString());

                    connected = false;
                    BleManager.getInstance().disconnect(bleDevice);
                    ConnectionManager.getInstance().updateDeviceState(bleDevice.getMac(), LedDeviceInfo.DeviceState.STATE_NO_CONNECT);
                    // 连接失败，唤醒
                    synchronized (connectLock) {
                        connectLock.notify();
                    }
                }

                // Resets all connection state without signalling connectLock, so a ConnectSynch
                // that is still waiting continues until its timeout.
                @Override
                public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {

                    Log.e("onDisConnected" , bleDevice.getName() );

                    ConnectionManager.getInstance().updateDeviceState(bleDevice.getMac(), LedDeviceInfo.DeviceState.STATE_NO_CONNECT);

                    connected = false;
                    notifyReady = false;
                    currentGatt = null;
                    // Clearing these makes isConnectedDataService return false, makes startNotify
                    // and stopNotify do nothing and sendData's direct write skip until the next
                    // discovery.
                    notifyServiceUuid = null; writeServiceUuid = null; writeCharUuid = null; notifyCharUuid= null; writeCharacteristic = null;
                }
            });

            // 等待通知开启或连接失败
            synchronized (connectLock)
            {
                try {
                    // Returns on notify success, connect failure, timeout or interrupt; in every
                    // case the result is taken from the flags.
                    connectLock.wait(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                connected = notifyReady && writeCharacteristic != null;

                // The final state is published here and replaces the CONNECTING state set by
                // onStartConnect.
                ConnectionManager.getInstance().updateDeviceState(bleDevice.getMac(), connected ? LedDeviceInfo.DeviceState.STATE_CONNECTED : LedDeviceInfo.DeviceState.STATE_NO_CONNECT);
                // Up to 5 retries follow the first attempt, so there are at most 6 attempts; each
                // retry closes the link, pauses 300 ms and returns the result of a new
                // ConnectSynch call.
                if (!connected && retryCount < 5) {
                    retryCount++;
                    close();
                    // 重连
                    Log.e("ConnectSynch", bleDevice.getName()  + "重试连接：" + retryCount);
                    try {
                        Thread.sleep(300);
                        return ConnectSynch(context, timeout);
                    } catch (InterruptedException e) {
                        // If the pause is interrupted, the retry is skipped and the current
                        // result, false, is returned.
                        e.printStackTrace();
                    }
                }
                // Reset so the next ConnectSynch starts with the full number of retries.
                retryCount = 0;
                return connected;
            }
        }
    }

    /**
     * Stops notifications first, while the UUIDs are still known, then disconnects; the disconnect
     * callback clears the remaining state.
     */
    @Override
    public synchronized void close() {
        stopNotify();
        BleManager.getInstance().disconnect(bleDevice);
    }

    /**
     * Asks BleManager for the live link state instead of reading the connected field.
     */
    @Override
    public boolean getIsConnectedGatt() {
        return BleManager.getInstance().isConnected(bleDevice);
    }

    /**
     * Posts the write to the main thread and returns at once; the outcome is only logged.
     */
    @Override
    public void sendData(final byte[] data)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final String hexData = ByteConvert.bytesToHex(data);

                // 非 LED 设备的长数据直接写特征
                if (data.length > 20 && !isLedDevice)
                {
                    // Writes straight through the stored GATT with the acknowledged write type;
                    // nothing is sent when no write characteristic was found.
                    if (writeCharacteristic != null) {
                        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        writeCharacteristic.setValue(data);
                        currentGatt.writeCharacteristic(writeCharacteristic);
                        Log.e("sendCharacteristic" , "data:" + hexData);
                    }
                }
                else {
                    // Payloads of 20 bytes or less, and every payload for devices with the three
                    // name prefixes, go through BleManager using the saved UUIDs.
                    BleManager.getInstance().write(bleDevice, writeServiceUuid, writeCharUuid, data, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {


                            Log.e("onWriteSuccess", "data:" + hexData + "  to:" + bleDevice.getName() + " total:" + total);

                        }

                        @Override
                        public void onWriteFailure(BleException exception) {

                            Log.e("onWriteFailure", "Device:" + bleDevice.getName() + "data:" + hexData + "  exception:" + exception.toString());
                        }
                    });
                }
            }
        });
    }

    /**
     * The delay argument is not used; this behaves the same as sendData(data).
     */
    @Override
    public void sendData(byte[] data, int delay) {
        sendData(data);
    }

    /**
     * Sends the whole array in one sendData call; delay is not used.
     */
    @Override
    public void sendDataWithSpliteData(byte[] data, int delay) {
        sendData(data);
    }
}
