/*
 * Receives Android GATT callbacks for a BLEPeripheralClient and writes the results straight into
 * that client's fields. A connection starts service discovery. Discovery picks the receive and
 * send services by UUID prefix and enables notifications on the receive characteristic. Once both
 * services are present it sets connectResult true and wakes a thread waiting on
 * connectWaitMonitor. A disconnect clears the services, closes the client and wakes that waiter
 * with false. Data from the receive characteristic goes to the client's observers as an
 * ObserversMessage with what 0.
 */
package com.oblevik.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import smb.bytes.ByteConvert;

final class PeripheralClientCallback extends BluetoothGattCallback 
{
	private BLEPeripheralClient peripheralClient;
	
	PeripheralClientCallback (BLEPeripheralClient client)
	{
		this.peripheralClient = client;
	}
	
	/**
	 * Matches by reference to the stored receiveCharacteristic. setChanged must come first, or
	 * Observable's notifyObservers delivers nothing.
	 */
	@Override
	public final void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) 
	{
		if (characteristic == peripheralClient.receiveCharacteristic) 
		{
			peripheralClient.setChanged();
			peripheralClient.notifyObservers(new ObserversMessage(0,characteristic.getValue()));
		}
	}
	
	/**
	 * Publishes exactly as onCharacteristicChanged does, so observers cannot tell a read reply
	 * from a notification.
	 */
	@Override
	public final void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) 
	{
		if (characteristic == peripheralClient.receiveCharacteristic) 
		{
			peripheralClient.setChanged();
			peripheralClient.notifyObservers(new ObserversMessage(0,characteristic.getValue()));
		}
	}
	
	@Override
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) 
	{
		// Once connected, discovery starts after a half-second pause, which blocks the
		// callback thread; an interrupt just cuts the pause short.
		if (newState == BluetoothProfile.STATE_CONNECTED) 
		{
			peripheralClient.connectedGatt = true;
			
			try { Thread.sleep(500);
            } catch (InterruptedException ex) { }
				
			peripheralClient.gatt.discoverServices();

		}
		else if (newState == BluetoothProfile.STATE_DISCONNECTED) 
		{
			peripheralClient.connectedGatt = false;
			peripheralClient.receiveDataService = null;
			peripheralClient.sendService = null;
			peripheralClient.close();
			
			// connectResult is set inside the monitor so the woken thread sees it; notify wakes
			// only one waiter.
			synchronized(peripheralClient.connectWaitMonitor)
			{
				peripheralClient.connectResult = false;
				
				peripheralClient.connectWaitMonitor.notify();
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
				// Long.toHexString drops leading zeros. For a UUID such as
				// 0000ffe0-0000-1000-8000-00805f9b34fb the most significant bits print as
				// "ffe000001000", whose first four characters are "ffe0".
				String prefixOfUUID = Long.toHexString(gattService.getUuid().getMostSignificantBits()).substring(0,4);
				if (prefixOfUUID.equalsIgnoreCase("FFE0"))
				{
					peripheralClient.receiveDataService = gattService;
					peripheralClient.receiveCharacteristic = peripheralClient.getReceiveDataCharacteristic();
					// With autoConnect, the code also writes the standard Client Characteristic
					// Configuration descriptor (0x2902), so the peripheral itself starts sending
					// notifications. Otherwise notification is enabled only on this side.
					if(peripheralClient.autoConnect)
					{
						BluetoothGattCharacteristic characteristic =  peripheralClient.receiveCharacteristic;
						peripheralClient.gatt.setCharacteristicNotification(characteristic, true);
						BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
						clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);  
						peripheralClient.gatt.writeDescriptor(clientConfig);
					}
					else
						peripheralClient.gatt.setCharacteristicNotification(peripheralClient.receiveCharacteristic, true);
						
				}
				if (prefixOfUUID.equalsIgnoreCase("FFE5")) 
				{
					peripheralClient.sendService = gattService;
					
				}
				
				
				
				// Stops scanning once both services are known.
				if (peripheralClient.receiveDataService!=null&&peripheralClient.sendService!=null)
				{
					break;
				}
				
			}

			// If discovery failed or either service is missing, nothing is signalled here.
			if (peripheralClient.receiveDataService!=null&&peripheralClient.sendService!=null)
			{
				synchronized(peripheralClient.connectWaitMonitor)
				{
					peripheralClient.connectResult = true;
					
					peripheralClient.connectWaitMonitor.notify();
				}
			}
		}
	}
}
