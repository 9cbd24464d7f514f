/*
 * Runs a per-device sequence over a collection of LED devices on an AsyncTask background thread.
 * For each device it creates a BLE client matched to the device name, connects with retries,
 * queries the device state and sends a command that the subclass builds from that state. The
 * shared client and request fields are replaced under the lock, so release, called from another
 * thread, can cancel the task and close whichever client and request are current. Devices are
 * handled one after another, and cancellation is checked between devices and before each connect
 * attempt.
 */
package com.Welrerio.LEDBluetoothV2.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.AsyncTask;

import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Common.CommonUtils;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.oblevik.core.BLECommandRequest;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseOperateTask extends AsyncTask<Collection<LedDeviceInfo>, Void, Void> {
    Context context;
    BluetoothAdapter bluetoothAdapter;
    BLEPeripheralClient client;
    BLECommandRequest request;
    /**
     * Guards client and request only while they are replaced or released; it is not held during
     * the connection or the request itself, so release can close them mid-operation.
     */
    Lock lock = new ReentrantLock();

    public BaseOperateTask(Context context) {
        this.context = context;
        bluetoothAdapter = ((BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Sends the status query over a new request and parses the reply. A thrown failure, such as
     * one from startRequest, or a null parse result becomes an error message on the result rather
     * than an exception. The finally block closes the request whether or not the query succeeded.
     */
    public OperationResult<DeviceStateInfoBase> requestState(BLEPeripheralClient client, int timeout) {
        OperationResult<DeviceStateInfoBase> res = new OperationResult<>();
        this.lock.lock();
        this.request = new BLECommandRequest(client);
        this.lock.unlock();
        try {
            DeviceStateInfoBase state = LedCommandCodec.parseDeviceState(this.request.startRequest(LedCommandCodec.buildStatusQuery(), timeout));
            if (state == null) {
                res.setErrorMessage("Response empty");
            } else {
                res.setValue(state);
            }
        } catch (Exception e) {
            res.setErrorMessage(e.getMessage());
        } finally {
            this.request.Close();
        }
        return res;
    }

    /**
     * Handles one device: choose a client by name, connect, read the state, then write the built
     * command. The write happens only when the query returned code 200 and buildStateCommand gave
     * non-null bytes. The 60 ms pauses separate the write from the preceding read and the
     * following close. The client is closed on every path that gets past the remote-device lookup
     * without throwing.
     */
    private void operateDeviceByState(LedDeviceInfo device) {
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device.getMacAddress());
        if (bluetoothDevice == null)
            return;
        String deviceName = device.getDeviceName();
        lock.lock();
        if (deviceName == null) {
            client = new BLEPeripheralClient(bluetoothDevice, false);
            client = new BLEPeripheralClientTimer(bluetoothDevice);
        } else {
            if (CommonUtils.isTimerClientName(deviceName)) {
                client = new BLEPeripheralClientTimer(bluetoothDevice);
            } else {
                if (deviceName.startsWith("LEDBLE") || deviceName.startsWith("LEDSpeaker") || deviceName.startsWith("LEDShoe")) {
                    client = new BLEPeripheralClient(bluetoothDevice, true);
                } else {
                    client = new BLEPeripheralClient(bluetoothDevice, false);
                }
            }
        }
        lock.unlock();
        if (connect(client)) {
            OperationResult<DeviceStateInfoBase> result = requestState(client, 2000);
            if (result.getCode() == 200) {
                byte[] stateBytes = buildStateCommand(device, result.getValue());
                if (stateBytes != null) {
                    try {
                        Thread.sleep(60);
                    } catch (InterruptedException e) {
                    }
                    client.sendData(stateBytes, 2);
                    try {
                        Thread.sleep(60);
                    } catch (InterruptedException e2) {
                    }
                }
            } else {
                AppLog.log("BLEDeviceOperateTask operateDevice：读取返回数据失败：" + device.getDeviceName() + " msg:" + result.getErrorMessage());
            }
        } else {
            AppLog.log("BLEDeviceOperateTask operateDevice：无法连接设备：" + device.getDeviceName());
        }
        client.close();
    }

    /**
     * Only the first collection passed to execute is processed; once the task is cancelled, the
     * loop stops before the next device.
     */
    protected Void runOperations(Collection<LedDeviceInfo>... items) {
        Iterator<LedDeviceInfo> it = items[0].iterator();
        while (it.hasNext() && !isCancelled()) {
            LedDeviceInfo item = it.next();
            AppLog.log("BLEDeviceOperateTask Operate:" + item.getMacAddress() + " Name:" + item.getDeviceName());
            operateDeviceByState(item);
        }
        return null;
    }

    /**
     * Returns true at once if the data service is already connected, otherwise makes up to four
     * ConnectSynch attempts of 5000 ms each. A GATT link without the data service counts as a miss
     * and is retried. When GATT is not connected and the attempt took over 5 seconds, it gives up,
     * so only quick failures are retried. Any exception ends the attempts with false.
     */
    public boolean connect(BLEPeripheralClient client) {
        if (client == null)
            return false;

        if (client.isConnectedDataService())
            return true;
        else {
            for (int i = 0; i < 4; i++) {
                try {
                    Date networkStartTime = new Date();
                    if (isCancelled()) {
                        AppLog.log("ConnectionManager ConnectDeviceByUniIDSyna(i=" + i + ")  ----cancal");
                        return false;
                    } else {
                        AppLog.log("ConnectionManager ConnectDeviceByUniIDSyna(i=" + i + ")  ----start");
                    }
                    boolean found = client.ConnectSynch(this.context, 5000);
                    AppLog.log("ConnectionManager ConnectDeviceByUniIDSyna(i=" + i + ")  ----end:" + found);
                    if (found) {
                        return true;
                    } else if (client.getIsConnectedGatt()) {
                        AppLog.log("ConnectionManager ConnectDeviceByUniIDSyna(i=" + i + ")  ----connected but can not found server continue");
                    } else {
                        AppLog.log("ConnectionManager ConnectDeviceByUniIDSyna(i=" + i + ")  ----can not connect continue");
                        if ((new Date().getTime() - networkStartTime.getTime()) > 5 * 1000) {
                            return false;
                        }
                    }
                } catch (Exception ex) {
                    ThrowableExtension.printStackTrace(ex);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Subclasses turn the queried state into the bytes to write, and returning null skips the
     * write.
     */
    public abstract byte[] buildStateCommand(LedDeviceInfo device, DeviceStateInfoBase deviceState);

    /**
     * Cancels the task and closes the current client and request under the lock. cancel(true) also
     * interrupts the worker thread, which cuts short any of the Thread.sleep pauses.
     */
    public void release() {
        this.cancel(true);
        this.lock.lock();
        if (client != null)
            client.close();
        if (this.request != null)
            this.request.Close();
        this.lock.unlock();
    }

    @Override
    protected Void doInBackground(Collection<LedDeviceInfo>... items) {
        return runOperations(items);
    }
}
