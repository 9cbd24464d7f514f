/*
 * Starts a power on or off operation across a list of devices and keeps only one such task
 * running. Each call releases the previous task, then creates a DeviceOperateTask whose command is
 * the codec's power packet for the requested state.
 */
package com.Welrerio.LEDBluetoothV2.ble;

import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.App;

import java.util.ArrayList;

public class BleOperator {
    public static class PowerCommands {
        public static byte[] buildPacket(boolean isPowerOn, String address) {
            return LedCommandCodec.buildPowerCommand(isPowerOn);
        }
    }

    /**
     * The running task, kept so the next call can release it; access is serialized by the
     * synchronized startOperation.
     */
    private static BaseOperateTask currentTask = null;

    public static synchronized void startOperation(boolean isPowerOn, ArrayList<LedDeviceInfo> devices){
        if(currentTask!=null)
        {
            currentTask.release();
            currentTask =null;
        }
        final boolean finalIsPowerOn=isPowerOn;

        currentTask =new DeviceOperateTask(App.getInstance()) {

            @Override
            public boolean isPowerOn() { return finalIsPowerOn; }

            @Override
            public byte[] processDevice(LedDeviceInfo device) {
                return PowerCommands.buildPacket(finalIsPowerOn, device.getDeviceName());
            }
        };

        currentTask.execute(devices);
    }
}
