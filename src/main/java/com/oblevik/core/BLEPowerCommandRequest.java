/*
 * Controls a device's power output through BLEPeripheralClientTimer. Writes switch it on or off or
 * set the enable byte, and startRequestIsPowerOn reads the state and blocks until update() passes
 * back a reply. The object registers as an observer in its constructor and stays registered until
 * Close(); only messages with what == 1 are taken as power replies.
 */
package com.oblevik.core;

import java.util.Observable;
import java.util.Observer;

public class BLEPowerCommandRequest implements Observer{

	private BLEPeripheralClientTimer timerClient;

	private Object responseMonitor = new Object();
	private static Object startLock = new Object();
	private byte[] responseData;
	
	public BLEPowerCommandRequest(BLEPeripheralClientTimer timerClient)
	{
		this.timerClient = timerClient;
		this.timerClient.addObserver(this);

	}
	
	public synchronized void Close()
	{
		if (timerClient != null)
		{
			timerClient.deleteObserver(this);
			timerClient = null;
		}
	}
	//打开繼电器引脚IO2.
	public void sendOpenIO2(){

		byte[] writeValue = {(byte) 0x04};
		timerClient.writeValueToPowerEnableCharacteristic(writeValue);
	}
	public void sendPowerOn(boolean powerOn){
		byte[] writeValue;
		if (powerOn)
		{
			writeValue = new byte[]{(byte) 0x3F};
		}
		else {
			writeValue = new byte[]{(byte) 0x00};
		}
		timerClient.writeValueToPowerWriteCharacteristic(writeValue);
		return;
	}

	public boolean startRequestIsPowerOn() throws Exception {

		return startRequestIsPowerOn(5000);
	}
	public boolean startRequestIsPowerOn(int timeout) throws Exception {
		// The static lock serializes power queries across all instances. Holding responseMonitor
		// from the read request until wait() keeps update(), which needs the same monitor, from
		// delivering before the wait.
		synchronized(startLock)
		{
			synchronized(responseMonitor){
				this.responseData = null;
				timerClient.ReadPowerStateAsync();

				responseMonitor.wait(timeout);
			}
			if (responseData == null) {
				throw new Exception("request time out:startRequestIsPowerOn!");
			}
			// Only the first byte decides: 0x3F, which sendPowerOn(true) writes, or 0xFF means on;
			// an empty reply would throw here.
			boolean powerOn = (this.responseData[0] == (byte)0x3F )|| (this.responseData[0]==(byte)0xFF);
			this.responseData = null;
			return powerOn;
		}

	}

	@Override
	public void update(Observable observable, Object data) {
		ObserversMessage oMsg = (ObserversMessage)data;
		if (oMsg != null)
		{
			if (oMsg.what != 1)
				return;

			synchronized(responseMonitor)
			{
				responseData = oMsg.data;
				if (responseData != null)
				{
					responseMonitor.notify();
				}
			}
		}
	}
}
