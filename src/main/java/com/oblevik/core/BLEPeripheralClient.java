/*
 * Wraps the GATT connection to one Bluetooth LE device. ConnectSynch opens or resumes the
 * connection and blocks until connectWaitMonitor is notified or the timeout ends. The send methods
 * write bytes to the characteristic in sendService whose UUID begins FFE9. Apart from clearing
 * them in close(), no method here sets the two service fields, connectedGatt or connectResult; the
 * callback built with this client is the one handed to connectGatt. As an Observable, request
 * objects can register with it through addObserver.
 */
package com.oblevik.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.Iterator;
import java.util.Observable;

import smb.bytes.ByteConvert;

public class BLEPeripheralClient extends Observable{
	//for connecting

	BluetoothDevice device;
	BluetoothGatt gatt;
	boolean			autoConnect;
	boolean         connectedGatt;
	Object connectWaitMonitor;
	boolean connectResult;
	/**
	 * Static, so this ConnectSynch runs one connection attempt at a time across all instances that
	 * use it.
	 */
	private static Object connectLock = new Object();
	private BluetoothGattCallback gattCallback = new PeripheralClientCallback(this);

	//for service receiveing data
	BluetoothGattService receiveDataService;
	BluetoothGattCharacteristic getReceiveDataCharacteristic()
	{
		if (receiveDataService == null)
			return null;

		Iterator<BluetoothGattCharacteristic> characteristics = receiveDataService.getCharacteristics().iterator();
		BluetoothGattCharacteristic characteristic;
		while(characteristics.hasNext()) {
            characteristic=characteristics.next();
			// Compares only the first four hex digits of the UUID's high 64 bits. For
			// 0000ffe4-0000-1000-8000-00805f9b34fb, toHexString drops the leading zeros and gives
			// "ffe400001000", so "ffe4" matches. A hex string shorter than four characters would
			// make substring throw.
			if (Long.toHexString(characteristic.getUuid().getMostSignificantBits()).substring(0,4).equalsIgnoreCase("FFE4"))
				return characteristic;
        }
		return null;
	}
	BluetoothGattService sendService;
	private BluetoothGattCharacteristic getSendCharacteristic()
	{
		// The first match is kept for reuse until close() clears it.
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
	BluetoothGattCharacteristic sendCharacteristic;
	BluetoothGattCharacteristic receiveCharacteristic;
	public  boolean ConnectSynch(Context context)throws Exception
	{
		 return ConnectSynch(context, 8000);
	}
	public  boolean ConnectSynch(Context context,int timeOut)throws Exception
	{
		boolean result = false;
		synchronized(connectLock)
		{
			// The monitor is held from before connect() until wait() releases it. Any notify on it
			// must hold the same monitor, so it cannot arrive before this thread is waiting.
			synchronized(connectWaitMonitor)
			{
				if (gatt == null)
					gatt = device.connectGatt(context, false, gattCallback);

				if (!connectedGatt)
				{
				if (!gatt.connect()) {
					throw new Exception("the connection attempt initiated failed.");
				}
				}
				// Already connected with both services: no callback is coming to wait for.
				else if (isConnectedDataService())
					return true;
				// Cleared before waiting and again after reading, so a true left from an earlier
				// attempt is never returned. After a timeout the method returns false unless
				// connectResult was set to true meanwhile.
				connectResult = false;
				connectWaitMonitor.wait(timeOut);
			}
			result = connectResult;
			connectResult = false;
		}
		return result;
	}

	public void close()
	{
		if (gatt != null) {
			try{
				gatt.disconnect();
				gatt.close();
			}catch(Exception ex)
			{

			}
			gatt = null;
		}
		receiveDataService = null;
		sendService = null;
		sendCharacteristic = null;
        connectedGatt = false;
    }

	/**
	 * Public, so the GATT callbacks can mark a change before notifying the observers.
	 */
	@Override
	public synchronized void setChanged()
	{
		super.setChanged();
	}

	public BluetoothGatt getBluetoothGatt()
	{
		return gatt;
	}

	public boolean getIsConnectedGatt()
	{
		return connectedGatt;
	}

	public boolean isConnectedDataService() {
		return  gatt != null && receiveDataService != null  && sendService != null;

	}


	public void sendData(byte[] data)
	{
		// Payloads up to 20 bytes (the default 23-byte ATT MTU minus its 3-byte header) go as
		// write-without-response. A 21-byte payload uses WRITE_TYPE_DEFAULT, which the peripheral
		// acknowledges.
		sendData( data, data.length <= 20 ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE:BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
	}

	public void sendData(byte[] data, int writeType)
	{
		BluetoothGattCharacteristic characteristic = getSendCharacteristic();
		// With no send characteristic found, for example before the services are known, the data
		// is dropped without error.
		if (characteristic != null)
		{
			characteristic.setWriteType(writeType);
			characteristic.setValue(data);
			gatt.writeCharacteristic(characteristic);
		}

	}
	public void sendDataWithResponse(byte[] data)
	{
		sendData(data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
	}
	public void sendDataWithSpliteData(byte[] data,int writeType)
	{
		BluetoothGattCharacteristic characteristic = getSendCharacteristic();
		if (characteristic != null)
		{
			if(data.length<=20)
			{
				characteristic.setWriteType(writeType);
				characteristic.setValue(data);
				gatt.writeCharacteristic(characteristic);
				return;
			}
			// Longer data is cut into 20-byte pieces, each written without response, with a 60 ms
			// pause after each write; the writeType argument applies only to the single-write
			// case. Example: 45 bytes gives writes of 20, 20 and 5 bytes and about 180 ms of
			// sleeping.
			int index=0;
			while(index<data.length)
			{
				int sublen=0;
				if(index+20>data.length)
					sublen=data.length-index;
				else
					sublen=20;

				byte[] sdata=new byte[sublen];
				for(int i=0;i<sdata.length;i++)
				{
					sdata[i]=data[index];
					index=index+1;
				}
				characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				characteristic.setValue(sdata);
				gatt.writeCharacteristic(characteristic);
				try {
					Thread.sleep(60);
				} catch (InterruptedException e) {

				}
			}
		}
	}
	public BLEPeripheralClient(BluetoothDevice device,boolean autoConnect)
	{
		this.autoConnect = false;
		connectedGatt = false;
		connectWaitMonitor = new Object();
		connectResult = false;
		this.autoConnect = autoConnect;
		this.device = device;
	}

}
