/*
 * Replaces the base task's read-then-write sequence with a plain write for each device. Each
 * device gets a client chosen from its name, is connected through the inherited retrying connect,
 * receives a power command and is then closed. Timer clients reporting version 3 or higher are
 * switched through BleCommands.setPower with isPowerOn, and other clients get the bytes returned
 * by processDevice. Subclasses supply both abstract methods.
 */
package com.Welrerio.LEDBluetoothV2.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Common.CommonUtils;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class DeviceOperateTask extends BaseOperateTask {
    BluetoothAdapter adapter;
    BLEPeripheralClient deviceClient;
    Lock deviceClientLock = new ReentrantLock();

    public DeviceOperateTask(Context context) {
        super(context);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public abstract byte[] processDevice(LedDeviceInfo device);

    public abstract boolean isPowerOn();

    @Override
    public byte[] buildStateCommand(LedDeviceInfo device, DeviceStateInfoBase deviceState) {
        return null;
    }

    private void operateDevice(LedDeviceInfo led) {
        String name;
        BluetoothDevice device = adapter.getRemoteDevice(led.getMacAddress());
        if (device == null)
            return;
        name = led.getDeviceName();
        // The lock guards deviceClient while it is replaced, since release may touch the client from
        // another thread.
        deviceClientLock.lock();
        // Client type depends on the advertised name: a null name gets a plain client without the
        // flag, timer-client names get the timer client, and LEDBLE, LEDSpeaker and LEDShoe names get
        // the flag set.
        if (name == null) {
            deviceClient = new BLEPeripheralClient(device, false);
        } else if (CommonUtils.isTimerClientName(name)) {
            deviceClient = new BLEPeripheralClientTimer(device);
        } else if (name.startsWith("LEDBLE") || name.startsWith("LEDSpeaker") || name.startsWith("LEDShoe")) {
            deviceClient = new BLEPeripheralClient(device, true);
        } else {
            deviceClient = new BLEPeripheralClient(device, false);
        }
        deviceClientLock.unlock();
        if (connect(deviceClient)) {
            // The exact class comparison means only BLEPeripheralClientTimer itself takes the
            // setPower path, and a version below 3 falls back to the raw command bytes.
            if (deviceClient.getClass() == BLEPeripheralClientTimer.class && led.getVersion() >= 3) {
                BleCommands.setPower((BLEPeripheralClientTimer) deviceClient, isPowerOn());
            } else {
                sendCommand(led);
            }
            // A 300 ms pause after the command, before the connection is closed.
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
        } else {
            AppLog.log("BLEDeviceOperateTask operateDevice：无法连接设备：" + led.getDeviceName());
        }
        deviceClient.close();
    }

    /**
     * A null result from processDevice sends nothing. Otherwise it waits 150 ms after the
     * connection is made before writing the bytes.
     */
    private void sendCommand(LedDeviceInfo led) {
        byte[] command = processDevice(led);
        if (command != null) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
            }
            deviceClient.sendData(command, 2);
        }
    }

    @Override
    protected Void runOperations(Collection<LedDeviceInfo>... items) {
        Iterator<LedDeviceInfo> it = items[0].iterator();
        while (it.hasNext() && !isCancelled()) {
            LedDeviceInfo item = it.next();
            AppLog.log("BLEDeviceOperateTask Operate:" + item.getMacAddress() + " Name:" + item.getDeviceName());
            operateDevice(item);
        }
        AppLog.log("BLEDeviceOperateTask operateDevice 完成");
        return null;
    }
}
