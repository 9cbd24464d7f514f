/*
 * Extends the base client for a device that offers a power service and a timer service beside the
 * two data services. It keeps its own connection state (connected, timerConnectMonitor,
 * timerConnectResult, a separate static lock and its own GATT callback). Its ConnectSynch, close
 * and getIsConnectedGatt use that state instead of the base class's connectedGatt and
 * connectWaitMonitor. Characteristics are found by the first four hex digits of their UUID within
 * the matching service. Reads are only started here and their values arrive later through the GATT
 * callback, while writes go out with WRITE_TYPE_DEFAULT.
 */
package com.oblevik.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.Iterator;

import smb.bytes.ByteConvert;

public class BLEPeripheralClientTimer extends BLEPeripheralClient {


    //for service receiveing data
    BluetoothGattService powerService;
    private BluetoothGattCharacteristic powerReadCharacteristic;
    BluetoothGattService timerService;
    private BluetoothGattCharacteristic timeReadWriteCharacteristic;
    /**
     * Power characteristics are matched by prefix: FFF1 for enable, FFF2 for write and FFF3 for
     * read. None of the three lookups is cached, so each call walks the service's list again.
     */
    private BluetoothGattCharacteristic getPowerEnableCharacteristic()
    {

        if (powerService == null)
            return null;

        Iterator<BluetoothGattCharacteristic> characteristics = powerService.getCharacteristics().iterator();
        BluetoothGattCharacteristic characteristic;
        while(characteristics.hasNext()) {
            characteristic=characteristics.next();
            if (Long.toHexString(characteristic.getUuid().getMostSignificantBits()).substring(0,4).equalsIgnoreCase("FFF1"))
            {
                return characteristic;
            }
        }
        return null;
    }
    private BluetoothGattCharacteristic getPowerReadCharacteristic()
    {

        if (powerService == null)
            return null;

        Iterator<BluetoothGattCharacteristic> characteristics = powerService.getCharacteristics().iterator();
        BluetoothGattCharacteristic characteristic;
        while(characteristics.hasNext()) {
            characteristic=characteristics.next();
            if (Long.toHexString(characteristic.getUuid().getMostSignificantBits()).substring(0,4).equalsIgnoreCase("FFF3"))
            {
                return characteristic;
            }
        }
        return null;
    }
    private BluetoothGattCharacteristic getPowerWriteCharacteristic()
    {

        if (powerService == null)
            return null;

        Iterator<BluetoothGattCharacteristic> characteristics = powerService.getCharacteristics().iterator();
        BluetoothGattCharacteristic characteristic;
        while(characteristics.hasNext()) {
            characteristic=characteristics.next();
            if (Long.toHexString(characteristic.getUuid().getMostSignificantBits()).substring(0,4).equalsIgnoreCase("FFF2"))
            {
                return characteristic;
            }
        }
        return null;
    }
    /**
     * Declared final here, so further subclasses cannot replace the FFE4 lookup; it repeats the
     * base class's search.
     */
    final BluetoothGattCharacteristic getReceiveDataCharacteristic()
    {
        if (receiveDataService == null)
            return null;

        Iterator<BluetoothGattCharacteristic> characteristics = receiveDataService.getCharacteristics().iterator();
        BluetoothGattCharacteristic characteristic;
        while(characteristics.hasNext()) {
            characteristic=characteristics.next();
            if (Long.toHexString(characteristic.getUuid().getMostSignificantBits()).substring(0,4).equalsIgnoreCase("FFE4"))
                return characteristic;
        }
        return null;
    }
    /**
     * A private copy of the base lookup, used by this class's sendData overrides. Both versions
     * store into the same inherited sendCharacteristic field, so a hit in either one serves the
     * other, including the inherited sendDataWithSpliteData.
     */
    private BluetoothGattCharacteristic getSendCharacteristic()
    {
        if (sendCharacteristic != null)
            return sendCharacteristic;
        if (sendService == null)
            return null;

        Iterator<BluetoothGattCharacteristic> characteristics = sendService.getCharacteristics().iterator();
        BluetoothGattCharacteristic characteristic;
        while(characteristics.hasNext()) {
            characteristic=characteristics.next();
            if (Long.toHexString(characteristic.getUuid().getMostSignificantBits()).substring(0,4).equalsIgnoreCase("FFE9"))
            {
                sendCharacteristic = characteristic;
                return characteristic;
            }
        }
        return null;
    }

    /**
     * Separate from the base class's connectLock, so a timer connection and a plain client
     * connection can run at the same time, while two timer connections cannot.
     */
    private static Object timerConnectLock = new Object();
    @Override
    public boolean ConnectSynch(Context context) throws Exception {
        return ConnectSynch(context,5000);
    }
    @Override
    public boolean ConnectSynch(Context context,int timeOut) throws Exception {
        boolean result = false;
        synchronized (timerConnectLock) {
            synchronized (timerConnectMonitor) {
                // The timer callback is passed here rather than the base class's gattCallback; a
                // gatt object left from an earlier call is reused.
                if (gatt == null)
                    gatt = device.connectGatt(context, false, timerGattCallback);

                // Tests this class's connected flag, not the base connectedGatt. If connected
                // while any of the four services is still unknown, the method still waits for a
                // notify.
                if (!connected ) {
                    if (!gatt.connect()) {
                        throw new Exception("the connection attempt initiated failed.");
                    }
                }
                // Already connected with all four services: no callback is coming to wait for.
                else if (isConnectedDataService() && powerService != null && timerService != null)
                    return true;
                // Reset before waiting and after reading, so an old true cannot reach this call.
                // As in the base class, holding timerConnectMonitor across connect() and wait()
                // means a notify cannot come before the wait starts.
                timerConnectResult = false;

                timerConnectMonitor.wait(timeOut);
            }
            result = timerConnectResult;
            timerConnectResult = false;
        }
        return result;
    }

    /**
     * The characteristic is looked up once and then cached. If the power service was not yet
     * found, or there is no connection, nothing is read (the request waiting for the reply times
     * out), and the lookup is repeated on the next call.
     */
    public void ReadPowerStateAsync() {
        if (this.powerReadCharacteristic == null)
            this.powerReadCharacteristic = getPowerReadCharacteristic();

        if (gatt != null && this.powerReadCharacteristic != null)
            gatt.readCharacteristic(this.powerReadCharacteristic);
    }

    /**
     * Same pattern as ReadPowerStateAsync, for the FE01 characteristic; without a connection or
     * timer service nothing is read.
     */
    public void ReadDeviceTimeAsync() {
        if (this.timeReadWriteCharacteristic == null)
            this.timeReadWriteCharacteristic = getTimeReadAndWriteCharacteristic();

        if (gatt != null && this.timeReadWriteCharacteristic != null)
            gatt.readCharacteristic(this.timeReadWriteCharacteristic);
    }

    @Override
    public void close() {
        // Unlike the base close(), disconnect() is outside the try, so only an exception from
        // gatt.close() is swallowed. The data services and connected are cleared, while
        // powerService, timerService and the cached power-read and time characteristics keep their
        // values.
        if (gatt != null) {
            gatt.disconnect();
            try{gatt.close();}catch(Exception ex){

            }
            gatt = null;
        }
        receiveDataService = null;
        sendService = null;
        sendCharacteristic = null;
        connected = false;
    }

    @Override
    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    @Override
    public boolean getIsConnectedGatt() {
        // Reports this class's connected flag; the inherited connectedGatt is not consulted.
        return connected;
    }

    @Override
    public boolean isConnectedDataService() {
        // Checks only gatt and the two data services; ConnectSynch adds the power and timer
        // service checks on its own.
        return gatt != null && receiveDataService != null && sendService != null;

    }

    @Override
    public void sendData(byte[] data) {
        // Same 20-byte rule as the base class: up to 20 bytes go without response, longer data
        // goes with WRITE_TYPE_DEFAULT. The write goes through this class's sendData(byte[], int).
        sendData(data, data.length <= 20 ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    @Override
    public void sendData(byte[] data, int writeType) {
        // No characteristic means no write and no error. The boolean result of writeCharacteristic
        // is not checked, so a refused write is not reported either.
        BluetoothGattCharacteristic characteristic = getSendCharacteristic();
        if (characteristic != null) {
            characteristic.setWriteType(writeType);
            characteristic.setValue(data);
            gatt.writeCharacteristic(characteristic);
        }

    }

    @Override
    public void sendDataWithResponse(byte[] data) {
        sendData(data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    /**
     * Looks the FFF1 characteristic up on every call and writes with acknowledgement; it does
     * nothing before the power service is known.
     */
    public void writeValueToPowerEnableCharacteristic(byte[] writeValue) {
        BluetoothGattCharacteristic characteristic = getPowerEnableCharacteristic();
        if (characteristic != null) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(writeValue);
            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Same as the enable write but for FFF2; BLEPowerCommandRequest sends 0x3F or 0x00 through
     * here.
     */
    public void writeValueToPowerWriteCharacteristic(byte[] writeValue) {
        BluetoothGattCharacteristic characteristic = getPowerWriteCharacteristic();
        if (characteristic != null) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(writeValue);
            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Writes to FE01, the same characteristic ReadDeviceTimeAsync reads, looking it up afresh each
     * time.
     */
    public void writeValueToTimerDataWriteCharacteristic(byte[] writeValue) {
        BluetoothGattCharacteristic characteristic = getTimeReadAndWriteCharacteristic();
        if (characteristic != null) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(writeValue);
            gatt.writeCharacteristic(characteristic);
        }
    }


    //for connecting
    boolean connected;
    Object timerConnectMonitor;
    boolean timerConnectResult;

    /**
     * Timer characteristics are matched by prefix: FE01 here, FE03, FE05 and FE06 below. Each
     * getter scans timerService anew and returns null while it is not known.
     */
    public BluetoothGattCharacteristic getTimeReadAndWriteCharacteristic() {
        if (timerService == null) {
            return null;
        }

        Iterator<BluetoothGattCharacteristic> characteristics = timerService.getCharacteristics().iterator();
        BluetoothGattCharacteristic characteristic;
        while (characteristics.hasNext()) {
            characteristic = characteristics.next();
            if (Long.toHexString(characteristic.getUuid().getMostSignificantBits()).substring(0, 4).equalsIgnoreCase("FE01")) {
                return characteristic;
            }
        }
        return null;
    }

    public BluetoothGattCharacteristic getTimerDataCharacteristic() {
        if (timerService == null) {
            return null;
        }

        Iterator<BluetoothGattCharacteristic> characteristics = timerService.getCharacteristics().iterator();
        BluetoothGattCharacteristic characteristic;
        while (characteristics.hasNext()) {
            characteristic = characteristics.next();
            if (Long.toHexString(characteristic.getUuid().getMostSignificantBits()).substring(0, 4).equalsIgnoreCase("FE03")) {
                return characteristic;
            }
        }
        return null;
    }

    public BluetoothGattCharacteristic getTimerEventEnableCharacteristic() {
        if (timerService == null) {
            return null;
        }

        Iterator<BluetoothGattCharacteristic> characteristics = timerService.getCharacteristics().iterator();
        BluetoothGattCharacteristic characteristic;
        while (characteristics.hasNext()) {
            characteristic = characteristics.next();
            if (Long.toHexString(characteristic.getUuid().getMostSignificantBits()).substring(0, 4).equalsIgnoreCase("FE05")) {
                return characteristic;
            }
        }
        return null;
    }

    public BluetoothGattCharacteristic getTimerPortEnableCharacteristic() {
        if (timerService == null) {
            return null;
        }

        Iterator<BluetoothGattCharacteristic> characteristics = timerService.getCharacteristics().iterator();
        BluetoothGattCharacteristic characteristic;
        while (characteristics.hasNext()) {
            characteristic = characteristics.next();
            if (Long.toHexString(characteristic.getUuid().getMostSignificantBits()).substring(0, 4).equalsIgnoreCase("FE06")) {
                return characteristic;
            }
        }
        return null;
    }

    /**
     * super is passed false for autoConnect. The connection fields set here belong to this class,
     * and device is assigned again although the base constructor already stored it.
     */
    public BLEPeripheralClientTimer(BluetoothDevice device) {
        super(device, false);
        connected = false;
        timerConnectMonitor = new Object();
        timerConnectResult = false;
        this.device = device;
    }

    /**
     * Created at field initialisation, which runs before the constructor body sets
     * timerConnectMonitor.
     */
    private BluetoothGattCallback timerGattCallback = new PeripheralTimerCallback(this);

}
