/*
 * Builds the byte payloads a BLE timer device expects, sends them through the GATT characteristics
 * of a BLEPeripheralClientTimer, and reads the device clock synchronously. Each instance registers
 * itself as an observer of its timer client in the constructor and stays registered until Close.
 * startRequestDateTime starts an asynchronous read, then blocks on responseLock until update
 * receives a message with what equal to 2 or the timeout passes. The static builder and parser
 * methods hold no state and work on their own.
 */
package com.oblevik.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class BLETimerCommandRequest implements Observer {
	
	private BLEPeripheralClientTimer timerClient; 
	/**
	 * Guards responseData and is the monitor that startRequestDateTime waits on and update
	 * notifies.
	 */
	private Object responseLock = new Object();
	private byte[] responseData;
	/**
	 * Static, so startRequestDateTime calls run one at a time across all instances, not just per
	 * instance.
	 */
	private static Object requestLock = new Object();

	public BLETimerCommandRequest(BLEPeripheralClientTimer timerClient)
	{
		this.timerClient = timerClient;
		this.timerClient.addObserver(this);
	}
	
	/**
	 * A second call does nothing. After this call timerClient is null, so the send and request
	 * methods must not be called.
	 */
	public synchronized void Close()
	{
		if(timerClient != null)
		{
			timerClient.deleteObserver(this);
			timerClient = null;
		}
	}
	

	/**
	 * Lays out a 12-byte event record: index, a zero byte, hour, minute, four date bytes, a repeat
	 * flag (0x02 when repeating every day, 0x01 otherwise) and three zero bytes. The casts keep
	 * only the low byte, so values above 255 wrap.
	 */
	public static byte[] getCommandDataForEveryDayEvent(int index, int minute, int hour, int year, int month, int day, boolean repeatEveryDay, boolean holidayOn)
	{
		byte[] data = new byte[12];
		
		data[0] = (byte)index;
		data[1] = (byte)0;
		//start hour
		data[2] = (byte)hour;
		//start minute
		data[3] = (byte)minute;
		
		// With holidayOn all four date bytes are 0xff; otherwise they hold day and month followed
		// by two 0xff bytes.
		if(holidayOn)
		{
			data[4] = (byte)0xff;
			data[5] = (byte)0xff;
			data[6] = (byte)0xff;
			data[7] = (byte)0xff;
		}
		else
		{
			data[4] = (byte)day;
			data[5] = (byte)month;
			data[6] = (byte)0xff;
			data[7] = (byte)0xff;
		}
		if(repeatEveryDay)
		{
			data[8] = (byte)0x02;
		}
		else
		{
			data[8] = (byte)0x01;
		}
		data[9] = (byte)(0);
		data[10] = (byte)(0);
		data[11] = (byte)(0);
		return data;
	}
	
	/**
	 * The first byte is 0x02 and the second is a bitmask, e.g. events {0, 3} give 1 | 8 = 0x09.
	 * Only indexes 0 to 7 reach the byte, because the compound assignment keeps the low eight
	 * bits. Duplicates set the same bit, and an empty list yields 0.
	 */
	public static byte[] getCommandDataForOpenEvents(ArrayList<Integer> events)
	{
		byte[] data = new byte[5];
		data[0] = (byte)0x02;
		byte indexs = 0;
		for(Integer i:events)
		{
			// one bit per event index
			indexs |= (1 << (i));
		}
		data[1] = indexs;
		data[2] = 0;
		data[3] = 0;
		data[4] = 0;
		
		return data;
	}
	

	/**
	 * Returns seven bytes taken from the default-zone Calendar: second, minute, hour, day, 1-based
	 * month, then the year's low byte and high byte. For example, year 0x07D0 becomes 0xD0, 0x07.
	 * getTimeByData reads the same layout back.
	 */
	public static byte[] getCommandDataForSetCurrentTime()
	{
		byte[] tempData = new byte[2];
		int year ;
		int month ;
		int day ;
		int hour ;
		int minute ;
		int second ;
		
		Calendar c = Calendar.getInstance();
		
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH)+1;
		day = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
		second = c.get(Calendar.SECOND);
		tempData[1] = (byte)(year>>8);
		tempData[0] = (byte)(year);
		byte[] command = new byte[]{(byte)second,(byte)minute,(byte)hour,(byte)day,(byte)month,tempData[0],tempData[1]};
		return command;
	}
	
	/**
	 * Inverse of getCommandDataForSetCurrentTime; returns null for fewer than seven bytes. Fields
	 * not set here, such as milliseconds, keep the values of the current instant.
	 */
	public static Calendar getTimeByData(byte[] data)
	{
		if(data.length>=7)
		{
			int second = data[0]&0xff;
			int minute = data[1]&0xff;
			int hour = data[2]&0xff;
			int day = data[3]&0xff;
			int month = (data[4]&0xff)-1;
			// year is stored little-endian in bytes 5 and 6
			byte[] byteTempForYear = new byte[]{data[5],data[6],0,0};
			// Reversing {d5, d6, 0, 0} to {0, 0, d6, d5} and folding it big-endian gives d6 << 8 |
			// d5, so bytes 0xD0, 0x07 give 0x07D0.
			byte[] byteTempForYear2 = new byte[4];
			for(int i =0;i<=3;i++)
			{
				byteTempForYear2[i] = byteTempForYear[3-i];
			}
			int year = 0;
			for(int i = 0;i<4;i++)
			{
				year = year<<8|(byteTempForYear2[i]&0xff);
			}
			Calendar currentTime = Calendar.getInstance();
			currentTime.set(Calendar.YEAR, year);
			currentTime.set(Calendar.MONTH, month);
			currentTime.set(Calendar.DAY_OF_MONTH, day);
			currentTime.set(Calendar.HOUR_OF_DAY, hour);
			currentTime.set(Calendar.MINUTE, minute);
			currentTime.set(Calendar.SECOND, second);
			return currentTime;
		}
		return null;
	}
	
	public void sendTimingDeviceTime()
	{
		byte[] data = getCommandDataForSetCurrentTime();
		timerClient.writeValueToTimerDataWriteCharacteristic(data);
	}

	/**
	 * The argument order differs from getCommandDataForEveryDayEvent, which takes index first.
	 * Without a BluetoothGatt the method returns and nothing is written.
	 */
	public void sendTimerEventByHour(int minute,int hour,int year, int month, int day, boolean repeatEveryDay, boolean holidayOn,int index)
	{
		byte[] data = getCommandDataForEveryDayEvent(index,minute,hour,year,month,day,repeatEveryDay,holidayOn);
		BluetoothGattCharacteristic characteristic = timerClient.getTimerDataCharacteristic();
		
		BluetoothGatt gatt = timerClient.getBluetoothGatt();
		if(gatt ==null)
			return;
		characteristic.setValue(data);
		gatt.writeCharacteristic(characteristic);

	}
	
	public void sendOpenEventsByIndexs(ArrayList<Integer> indexs)
	{
		byte[] data = getCommandDataForOpenEvents(indexs);
		BluetoothGattCharacteristic characteristic = timerClient.getTimerEventEnableCharacteristic();
		
		BluetoothGatt gatt = timerClient.getBluetoothGatt();
		if(gatt ==null)
			return;
		characteristic.setValue(data);
		
		gatt.writeCharacteristic(characteristic);
	}
	
	/**
	 * Writes the fixed two-byte payload 0x09, 0x00 to the port-enable characteristic, and does
	 * nothing when there is no BluetoothGatt.
	 */
	public void sendOpenPorts()
	{
		byte[] data = new byte[]{(byte)0x09,(byte)0x00};
		BluetoothGattCharacteristic characteristic = timerClient.getTimerPortEnableCharacteristic();
		
		BluetoothGatt gatt = timerClient.getBluetoothGatt();
		if(gatt ==null)
			return;
		characteristic.setValue(data);
		
		gatt.writeCharacteristic(characteristic);
	}

	/**
	 * Uses a 5000 ms timeout.
	 */
	public Calendar startRequestDateTime() throws Exception 
	{
		return startRequestDateTime(5000);
	}
	
	public Calendar startRequestDateTime(int timeout) throws Exception 
	{
		synchronized (requestLock) 
		{
			Calendar deviceTime = null;
			// responseData is cleared and the read started while responseLock is held. update
			// needs the same lock, so it cannot store the reply until wait releases it, and a fast
			// reply is not lost.
			synchronized (responseLock) 
			{
				responseData = null;
				timerClient.ReadDeviceTimeAsync();
				// Returns on notify or after timeout ms; a timeout of 0 waits with no limit.
				responseLock.wait(timeout);
			}
			// A still-null responseData means no reply arrived before the wait ended.
			if(responseData == null)
				throw new Exception("request time out:startRequestIsPowerOn!");
			deviceTime = getTimeByData(responseData);
			responseData = null;
			return deviceTime;
		}
	}


	/**
	 * Stores a what-2 payload, which the timer callback publishes after reading an FE01
	 * characteristic, and wakes one waiting request. A null payload is stored but wakes no one.
	 * Data that is not an ObserversMessage throws ClassCastException at the cast.
	 */
	@Override
	public void update(Observable observable, Object data) {
		ObserversMessage msg = (ObserversMessage)data;
		if(msg != null)
		{
			switch(msg.what)
			{
				case 2:
					synchronized(responseLock)
					{
						responseData = msg.data;
						if(responseData != null)
							responseLock.notify();
						
					}
					break;
			}
		}
		
	}

}
