package com.oblevik.core;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import smb.bytes.ByteConvert;

/**
 * Sends a command to one peripheral and blocks until the bytes arriving through the observer reach
 * the expected length or the timeout ends.
 */
public class BLECommandRequest implements Observer {
	/**
	 * Static, so requests on every instance run one at a time, even across different peripherals.
	 */
	private static Object globalLock = new Object();

	private ArrayList<Byte> responseBytes;
	/**
	 * -1 means no request is waiting; update() drops every incoming message while it holds this
	 * value.
	 */
	private int expectedLength = -1;

	public BLECommandRequest(BLEPeripheralClient peripheralClient)
	{
		this.peripheralClient = peripheralClient;

	}
	BLEPeripheralClient peripheralClient;
	private Object waitMonitor;
	public synchronized void Close()
	{
		responseBytes = null;
		try
		{
			Object monitor = waitMonitor;
			if (monitor != null)
			{
				synchronized(monitor)
				{
					monitor.notify();
				}
			}
		}
		catch(Exception ex)
		{
			ThrowableExtension.printStackTrace(ex);
		}
		if (peripheralClient != null)
		{
			peripheralClient.deleteObserver(this);
			peripheralClient = null;
		}
	}

	public void SendDataNotResponse(byte[] data)
	{
		peripheralClient.sendData(data);
	}
	public void SendDataNotResponseWithThread(byte[] data)
	{
		new Thread(new SendDataTask(this,data)).start();
	}
	public byte[] startRequest(byte[] data)	throws Exception{
		return startRequest(data,3000);
	}

	public byte[] startRequest(byte[] data,int timeout)	throws Exception{
		return startRequest(data, timeout, 0);
	}
	/**
	 * expectedLength 0 accepts the first notification as the whole reply; a positive value keeps
	 * adding notifications until at least that many bytes have arrived.
	 */
	public byte[] startRequest(byte[] data,int timeout, int expectedLength)
			throws Exception {

		synchronized(globalLock)
		{
			// A new monitor for each call, so that Close() and update() wake only the request that is
			// in progress; set under the global lock, so a second caller cannot swap it mid-wait.
			waitMonitor = new Object();
			synchronized(waitMonitor){
				this.responseBytes = null;
				this.expectedLength = expectedLength;

		        // The observer is added before the write so that a fast reply cannot reach the
		        // peripheral before this request is listening.
		        peripheralClient.addObserver(this);
				peripheralClient.sendData(data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

				waitMonitor.wait(timeout);
				waitMonitor = null;
				// A reply still short of the expected length when the wait ends is a timeout too;
				// expectedLength is reset under the monitor, so late data is dropped.
				if (this.expectedLength != -1)
					this.responseBytes = null;
				this.expectedLength = -1;
			}
			// If the timeout ends without the whole reply, the observer is removed and expectedLength
			// reset, so late data cannot fill the next request.
			if (responseBytes == null) {
				this.expectedLength = -1;
				peripheralClient.deleteObserver(this);
				throw new Exception("request time out:" + data + "!");
			}
			byte[] responseData = new byte[responseBytes.size()];
			for(int i=0;i<responseBytes.size();i++)
			{
				responseData[i] = responseBytes.get(i);
			}
			this.responseBytes = null;
			this.expectedLength = -1;
			peripheralClient.deleteObserver(this);
			return responseData;
		}
	}


	@Override
	public void update(Observable observable, Object data) {
		ObserversMessage oMsg = (ObserversMessage)data;
		if (oMsg != null)
		{
			if (oMsg.what != 0)
				return;

			if (expectedLength == -1) {
				return;
			}
			// The request may end (and null the field) meanwhile, so its monitor is read once.
			Object monitor = waitMonitor;
			if (monitor == null)
				return;
			synchronized(monitor)
			{
				if (expectedLength == -1)
					return;
				if (responseBytes == null) {
					responseBytes = new ArrayList<Byte>();
				}
				for(int i=0;i<oMsg.data.length;i++)
				{
					responseBytes.add(oMsg.data[i]);
				}

				// Reaching the length ends the wait; extra bytes stay in the reply, so a 10-byte
				// target after two 8-byte notifications returns 16 bytes.
				if ((responseBytes!=null && expectedLength == 0) || (responseBytes != null && responseBytes.size() >= expectedLength))
				{
					expectedLength = -1;
					peripheralClient.deleteObserver(this);
					monitor.notify();
				}

			}

		}
	}


}
