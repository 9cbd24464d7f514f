/*
 * Applies the same connection pattern to a BLEPeripheralClientTimer: GATT callbacks fill the
 * timer's fields and signal timerConnectMonitor. Discovery must find four services, with UUID
 * prefixes FFE0, FFE5, FFF0 and FE00, before timerConnectResult is set true. A disconnect clears
 * the receive and send services, closes the timer and signals false. Reads reach observers as an
 * ObserversMessage with what 0 for the receive characteristic, 1 for an FFF3 characteristic and 2
 * for FE01. BLETimerCommandRequest waits for what 2 as the device-time reply.
 */
package com.oblevik.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Iterator;
import java.util.List;

import smb.bytes.ByteConvert;

final class PeripheralTimerCallback extends BluetoothGattCallback 
{
	private BLEPeripheralClientTimer peripheralTimer;
	
	PeripheralTimerCallback (BLEPeripheralClientTimer timer)
	{
		this.peripheralTimer = timer;
	}
	
	@Override
	public final void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) 
	{
		
		// Only notifications from receiveCharacteristic are published, as what 0. setChanged must
		// come before notifyObservers for Observable to deliver.
		if (characteristic == peripheralTimer.receiveCharacteristic) 
		{
			peripheralTimer.setChanged();
			peripheralTimer.notifyObservers(new ObserversMessage(0,characteristic.getValue()));
		}
	}
	
	@Override
	public final void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) 
	{
		
		// Takes the first four hex digits of the most significant bits with leading zeros dropped,
		// e.g. "fe01" for 0000fe01-0000-1000-8000-00805f9b34fb.
		String prefixOfUUID = Long.toHexString(characteristic.getUuid().getMostSignificantBits()).substring(0,4);
		
		
		// The reference match on the receive characteristic is checked first, so it wins over any
		// UUID prefix match.
		if (characteristic == peripheralTimer.receiveCharacteristic) 
		{
			peripheralTimer.setChanged();
			peripheralTimer.notifyObservers(new ObserversMessage(0,characteristic.getValue()));
		}
		else if(prefixOfUUID.equalsIgnoreCase("FFF3"))
		{
			peripheralTimer.setChanged();
			peripheralTimer.notifyObservers(new ObserversMessage(1,characteristic.getValue()));
		}
		else if(prefixOfUUID.equalsIgnoreCase("FE01"))
		{
			peripheralTimer.setChanged();
			peripheralTimer.notifyObservers(new ObserversMessage(2,characteristic.getValue()));
		}
	}
	
	@Override
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) 
	{
		// Once connected, services are discovered after a 500 ms pause that blocks this
		// callback thread.
		if (newState == BluetoothProfile.STATE_CONNECTED) 
		{
			peripheralTimer.connected = true;
			
			try { Thread.sleep(500);
            } catch (InterruptedException ex) { }
				
			peripheralTimer.gatt.discoverServices();

		}
		else if (newState == BluetoothProfile.STATE_DISCONNECTED) 
		{
			// powerService and timerService are not cleared here.
			peripheralTimer.connected = false;
			peripheralTimer.receiveDataService = null;
			peripheralTimer.sendService = null;
			peripheralTimer.close();
			
			// notify wakes one waiting thread with timerConnectResult false.
			synchronized(peripheralTimer.timerConnectMonitor)
			{
				peripheralTimer.timerConnectResult = false;
				
				peripheralTimer.timerConnectMonitor.notify();
			}
		}
	}

	
	@Override
	public final void onServicesDiscovered(BluetoothGatt gatt, int status) 
	{
		if (status == BluetoothGatt.GATT_SUCCESS) 
		{
			List<BluetoothGattService> gattServices = gatt.getServices();
			Iterator<BluetoothGattService> iterator = gattServices.iterator();
			BluetoothGattService gattService;

			while (iterator.hasNext()) 
			{
				gattService = iterator.next();
				String prefixOfUUID = Long.toHexString(gattService.getUuid().getMostSignificantBits()).substring(0,4);
				if (prefixOfUUID.equalsIgnoreCase("FFE0"))
				{
					peripheralTimer.receiveDataService = gattService;
					peripheralTimer.receiveCharacteristic = peripheralTimer.getReceiveDataCharacteristic();
					// Enables notifications only on this side; unlike the client callback, no
					// descriptor is written.
					peripheralTimer.gatt.setCharacteristicNotification(peripheralTimer.receiveCharacteristic, true);
				}
				if (prefixOfUUID.equalsIgnoreCase("FFE5")) 
				{
					peripheralTimer.sendService = gattService;
					
				}
				if (prefixOfUUID.equalsIgnoreCase("FFF0")) 
				{
					peripheralTimer.powerService = gattService;
					
				}
				if (prefixOfUUID.equalsIgnoreCase("FE00")) 
				{
					peripheralTimer.timerService = gattService;
					
				}
				
				
				// Stops scanning once all four services are known.
				if (peripheralTimer.receiveDataService!=null&&peripheralTimer.sendService!=null&&peripheralTimer.powerService!=null&&peripheralTimer.timerService!=null)
				{
					break;
				}
				
			}

			// If discovery failed or any of the four services is missing, the monitor is not
			// signalled.
			if (peripheralTimer.receiveDataService!=null&&peripheralTimer.sendService!=null&&peripheralTimer.powerService!=null&&peripheralTimer.timerService!=null)
			{
				synchronized(peripheralTimer.timerConnectMonitor)
				{
					peripheralTimer.timerConnectResult = true;
					
					peripheralTimer.timerConnectMonitor.notify();
				}
			}
		}
	}
	
}
