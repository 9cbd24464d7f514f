/*
 * Hosts the screen that lists known LED devices under group headings and turns user taps into
 * connection, power, rename, grouping, wiring and clock-check work. Device data comes from the
 * ConnectionManager singleton. refreshList sorts it with DeviceComparator, groups it through
 * DeviceDatabase and installs an adapter whose callbacks lead back to this activity's handlers.
 * Each Bluetooth operation runs in an AsyncTask: the UI shows progress, doInBackground connects
 * and sends commands through ConnectionManager and BleCommands, and onPostExecute dismisses
 * progress and reacts to the OperationResult code, where 200 counts as success. The activity
 * observes ConnectionManager, and startScan replaces the manager after closing the old one.
 */
package com.Welrerio.LEDBluetoothV2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Common.PrefsStore;
import com.Welrerio.LEDBluetoothV2.Data.DeviceDatabase;
import com.Welrerio.LEDBluetoothV2.Data.DeviceGroup;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheetPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.WiringTypePopup;
import com.Welrerio.LEDBluetoothV2.adapter.DeviceListAdapter;
import com.aurora.LEDBlue.R;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import smb.android.controls.SMBActivityBase;
import smb.bytes.DateFormatter;

public class DeviceListActivity extends SMBActivityBase implements Observer {

	/**
	 * Alias for this, used inside anonymous classes and lambdas so they can call the activity's
	 * methods without qualifying the outer instance.
	 */
	DeviceListActivity self;
	LinearLayout rootLayout;
	ExpandableListView deviceList;
	DeviceListAdapter adapter;
	/**
	 * Groups currently shown. refreshList and clearList replace it wholesale, and the device menu
	 * reads its size to decide between creating a group and offering a chooser.
	 */
	ArrayList<DeviceGroup> deviceGroups;
	ImageButton helpButton;
	ImageButton scanButton;
	ProgressBar scanProgress;
	TextView titleText;
	TextView emptyText;
	TextView scanOnLable;
	Button allONButton;
	Button allOFFButton;
	Button addGroupButton;
	/**
	 * Sent to HelpActivity as the "update" extra; within this class it is only assigned, to false,
	 * in the constructor.
	 */
	private boolean updateFlag;

	public DeviceListActivity() {
		this.self = this;
		this.updateFlag = false;
	}

	/**
	 * Asks for a name and creates a group with it. The device is then tagged with the name read
	 * back from the created group rather than the typed text, and the list is rebuilt so the new
	 * header appears.
	 */
	private void addDeviceToNewGroup(LedDeviceInfo device) {
		self.showInputDialog(
				getString(R.string.LIST_Add_Group),
				getString(R.string.LIST_Group_name),
				"",
				(String name) -> {
					DeviceGroup group = DeviceDatabase.createGroup(name,self);
					String groupName = group.getName();
					device.setGroupName(groupName);

					// The device's group name is set in memory before it is persisted, and
					// refreshList rereads the grouping so the UI matches storage.
					DeviceDatabase.moveDeviceToGroup(device, group.getDeviceIds(),groupName, self);
					self.refreshList();
				});
	}

	/**
	 * Sends the chosen wiring to every listed device and records the chosen fromPin per device;
	 * needsWiringSetup later reads these saved values to decide whether the picker must reappear.
	 */
	private void applyWiring(ArrayList<String> deviceUniIds, WiringStruct wiring) {
		// ConnectionManager is narrowed to the target ids on the UI thread; the blocking reconnect
		// happens later in the background.
		ConnectionManager.getInstance().trimConnections(deviceUniIds);
		showProgress(getString(R.string.txt_Loading));

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ConnectionManager mgr = ConnectionManager.getInstance();
				// Blocking reconnect of every target, done off the UI thread before any command is
				// written.
				mgr.reconnectAll(deviceUniIds);

				for (String id : deviceUniIds) {
					// wiring command: 0x22, toPin, fromPin, 0x11
					mgr.sendData(id, new byte[] { 34, (byte) wiring.toPin, (byte) wiring.fromPin, 0x11 });
					// remember the chosen wiring per device
					String wiringKey = "WiringType_RGBW_" + id;
					// The value stored under the per-device key is fromPin. needsWiringSetup
					// treats a stored 0 as unset, so a saved 2, for example, counts as configured.
					PrefsStore.getInstance().setInt(wiringKey, wiring.fromPin);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Progress is dismissed once every write has been issued; the return values of
				// sendData are not examined.
				dismissProgress();
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Connects to one device to read its current wiring, then opens the wiring picker for every id
	 * in ids. This lets a group's wiring be changed by probing only its first member.
	 */
	private void connectAndOpenWiring(final LedDeviceInfo device,final ArrayList<String> ids) {
		showProgress(getString(R.string.txt_Loading));
		new AsyncTask<Void, Void, OperationResult<WiringStruct>>() {
			@Override
			protected OperationResult<WiringStruct> doInBackground(Void... params) {
				OperationResult<WiringStruct> result = new OperationResult<>();
				if (ConnectionManager.getInstance().connect(device.getMacAddress())) {
					// Only type 84 (0x54) is queried for a wiring structure. Other types get an
					// empty WiringStruct so the flow can still reach the picker.
					if (device.getDeviceType() == 84) {
						BLEPeripheralClient client = ConnectionManager.getInstance().getClient(device.getMacAddress());
						try {
							// Half-second pause after connecting, before the wiring query is sent.
							Thread.sleep(500);
						}
						catch (InterruptedException e) {

						}
						// queryWiringStruct gets a 3000 ms timeout. Its OperationResult replaces
						// the local one, so its code decides success.
						result = BleCommands.queryWiringStruct(client, 3000);
					} else {
						result.setValue(new WiringStruct());
					}
					return result;
				} else {
					return new OperationResult<>();
				}
			}

			@Override
			protected void onPostExecute(OperationResult<WiringStruct> result) {
				dismissProgress();
				
				// Code 200 opens the picker with the reported wiring for all ids; any other code
				// shows the connection-failed dialog.
				if (result.getCode() == 200) {
					showWiringPicker(result.getValue(), ids);
				} else {
					self.showMessageDialog(
							getString(R.string.LIST_Connecting_failed),
							getString(R.string.LIST_Connecting_failed_Note));
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Connects to a device, reads its state and its clock, and then either offers to add it or
	 * asks the user to power-cycle it. The clock check expects a device to report a time close to
	 * 2000-01-01 00:00:00.
	 */
	private void connectAndSyncTime(final LedDeviceInfo info) {
		self().showProgress(self().getString(R.string.txt_Loading));
		new AsyncTask<Void, Void, OperationResult<DeviceStateInfoBase>>() {
			// Set by doInBackground and read by onPostExecute, where false overrides every result
			// code with the re-power dialog.
			boolean timeOk=true;
			@SuppressWarnings("deprecation")
			@Override
			protected OperationResult<DeviceStateInfoBase> doInBackground(Void... params) {
				
				boolean success = ConnectionManager.getInstance().connect(info.getMacAddress());
				
				OperationResult<DeviceStateInfoBase> ret;
				// The client is fetched before success is checked, but it is used only on the
				// success path.
				BLEPeripheralClient client = ConnectionManager.getInstance().getClient(info.getMacAddress());
				
				if (success) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						// Device state is read with a 5000 ms timeout. A non-200 code returns code
						// 98 and skips the clock check entirely.
						ret = BleCommands.queryDeviceState(client, 5000);
						if (ret.getCode() == 200) {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
							}
							// Reference time that the device's clock is compared against.
							Date defDate = DateFormatter.parse("2000-01-01 00:00:00");
							Date deviceDate = null;
							
							// This is an exact class match, not instanceof: only a plain
							// BLEPeripheralClientTimer uses queryDateTime, and any other client,
							// subclasses included, uses queryDeviceTime.
							if (client.getClass() == BLEPeripheralClientTimer.class) {
								OperationResult<Calendar> timeResult = BleCommands.queryDateTime((BLEPeripheralClientTimer) client);
								
								if(timeResult.getCode()!=200){
									// Code 97 carries its own localized message, which
									// onPostExecute shows through its generic error branch.
									return new OperationResult<DeviceStateInfoBase>(97,self().getString(R.string.str_notLoadTime));
								}
								deviceDate=timeResult.getValue().getTime();
							}else{
								OperationResult<Calendar> timeResult = BleCommands.queryDeviceTime(client);
								if(timeResult.getCode()!=200){
									return new OperationResult<DeviceStateInfoBase>(97,self().getString(R.string.str_notLoadTimeTry));
								}
								deviceDate =timeResult.getValue().getTime();
							}
								
							AppLog.log("defDate:" + DateFormatter.format(defDate));
							AppLog.log("deviceDate:" + DateFormatter.format(deviceDate));
							// a device time more than two minutes past the default means it was not reset
							long diff = deviceDate.getTime() - defDate.getTime();
							// For example, a device reporting 2000-01-01 00:01:30 gives 90000 ms
							// and passes, while 00:03:00 gives 180000 ms, above the 120000 limit,
							// and clears timeOk. A clock earlier than the reference gives a
							// negative diff and also passes.
							if (diff > 2 * 60 * 1000) {
								timeOk=false;
							}
						} else
							return new OperationResult<DeviceStateInfoBase>(98,self().getString(R.string.LIST_Add_reset_try_again_loadType));
				} else {

					// Code 99 marks a connection failure; onPostExecute shows a localized message
					// in place of this English text.
					ret = new OperationResult<DeviceStateInfoBase>(99,"Unable to create Bluetooth connection");
				}
				
				return ret;
			}

			@Override
			protected void onPostExecute(
					final OperationResult<DeviceStateInfoBase> result) {
				dismissProgress();
				// The clock check takes priority over the state result: when it fails, only the
				// re-power dialog is shown and super.onPostExecute is not called.
				if(!timeOk){
					self.showOkDialog(getString(R.string.LIST_repower_ON_1minutes_Title), getString(R.string.LIST_repower_ON_1minutes_Note),
							new ConfirmCallback() {
								@Override
								public void onResult(boolean result) {
								}
							}
					 );
					
				}else{
					if (result.getCode() == 200) {
						// A reported device type of 0 is treated as a non-matching device and is
						// not offered for adding.
						if(result.getValue().getDeviceType()!=0){
							addNewDevice(result.getValue(),info);
						}else{
							self.showMessageDialog(
									getString(R.string.LIST_Add_device_failed_Title),
									getString(R.string.LIST_not_match_Note));
						}
					} else {
						// Codes 98 and 99 map to fixed localized messages. Any other failure,
						// including 97, shows the message carried in the result.
						if (result.getCode() == 98) {
							self.showMessageDialog(	getString(R.string.LIST_Add_device_failed_Title),
									getString(R.string.LIST_Add_reset_try_again_loadType));
						} else {
							if (result.getCode() == 99) {
								self.showMessageDialog(
										getString(R.string.LIST_Add_device_failed_Title),
										getString(R.string.LIST_Add_reset_try_again_connection));
							} else {
								self.showMessageDialog(getString(R.string.LIST_Add_device_failed_Title),
										result.getErrorMessage());
							}
						}
					}
					super.onPostExecute(result);
				}
			}
		}.execute();
	}
	
	/**
	 * Returns true when the device has type 0x34 or 0x15 and some group member differs from it in
	 * type or version. Any other type returns false without looking at members. For example,
	 * adding a 0x34 device to a group that holds a 0x15 member returns true on the type mismatch,
	 * even though isCompatibleWithGroup accepts that pairing.
	 */
	private boolean hasIncompatibleMember(DeviceGroup group,LedDeviceInfo device){
		if (device.getDeviceType() == 0x34 || device.getDeviceType() == 0x15) {
			for(LedDeviceInfo member:group.getDevices()){
				if(device.getDeviceType()!=member.getDeviceType())
					return true;
				if(member.getVersion()!=device.getVersion())
					return true;
			}
		}
		return false;
	}

	/**
	 * Applies power to every name ConnectionManager reports as connected, using the same path as a
	 * single group.
	 */
	private void setAllPower(boolean action) {
		setGroupPower(ConnectionManager.getInstance().getConnectedNames(), action);
	}

	/**
	 * Switches power on or off for each id. Timer clients whose device version is 3 or later get
	 * BleCommands.setPower; every other device gets the raw command built by LedCommandCodec.
	 */
	private void setGroupPower(ArrayList<String> deviceUniIDs, boolean action) {

		ConnectionManager.getInstance().trimConnections(deviceUniIDs);
		showProgress(getString(R.string.txt_Loading));
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ConnectionManager mgr = ConnectionManager.getInstance();
				mgr.reconnectAll(deviceUniIDs);

				for (String id : deviceUniIDs) {
					BLEPeripheralClient client = mgr.getClient(id);
					// Short-circuit evaluation means findDeviceInfo runs only when the client is a
					// BLEPeripheralClientTimer. A null client falls through to the raw-command
					// branch.
					if(client!=null && client.getClass()==BLEPeripheralClientTimer.class && mgr.findDeviceInfo(id).getVersion()>=3)
					{
						if(client!=null){
							BleCommands.setPower((BLEPeripheralClientTimer)client, action);
						}
					}else{
						// The raw command is also the path taken when no client exists for the id.
						mgr.sendData(id, LedCommandCodec.buildPowerCommand(action));
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dismissProgress();
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Compares the candidate only with the group's first device, so the group must be non-empty;
	 * moveToGroup calls this only after checking the size. Types 0x34 and 0x15 accept a group led
	 * by either of those two types, and every other type needs an exact match, so 0x03 into a 0x13
	 * group returns false.
	 */
	private boolean isCompatibleWithGroup(DeviceGroup group,LedDeviceInfo info) {
		LedDeviceInfo groupDev=group.getDevices().get(0);
		if (info.getDeviceType() == 0x34 || info.getDeviceType() == 0x15) {
			if (groupDev.getDeviceType() == 0x34) {
				return true;
			} else if (groupDev.getDeviceType() == 0x15) {
				return true;
			} else {
				return false;
			}
		} else {
			if (groupDev.getDeviceType() == info.getDeviceType()) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Opens the control screen for a whole group. It connects all members, reads wiring from the
	 * first member when that member has type 84, and passes the first member's type to
	 * openDeviceScreen as the group's type. An empty group shows a no-devices dialog instead.
	 */
	private void openGroup(final DeviceGroup group) {
		if (group.getDevices().size() > 0) {
			ArrayList<String> deviceUniIDs = group.getDeviceIds();
			ConnectionManager.getInstance().trimConnections(deviceUniIDs);

			showProgress(getString(R.string.txt_Loading));
			new AsyncTask<Void, Void, OperationResult<WiringStruct>>() {
				@Override
				protected OperationResult<WiringStruct> doInBackground(Void... params) {
					OperationResult<WiringStruct> result=new OperationResult<>();
					// If connectAll returns false, the flow ends with the connection-failed dialog
					// and the wiring query is skipped.
					boolean success = ConnectionManager.getInstance().connectAll(deviceUniIDs);
					if (success) {
						LedDeviceInfo device0=group.getDevices().get(0);
						if (device0.getDeviceType() == 84) {
							BLEPeripheralClient client = ConnectionManager.getInstance().getClient(device0.getMacAddress());
							try {
								Thread.sleep(500);
							}
							catch (InterruptedException e) {

							}
							result = BleCommands.queryWiringStruct(client, 3000);
						} else {
							result.setValue(new WiringStruct());
						}
						return result;
					} else {
						return new OperationResult<>();
					}
				}

				@Override
				protected void onPostExecute(OperationResult<WiringStruct> result) {
					dismissProgress();
					if (result.getCode() == 200) {
						LedDeviceInfo device0=group.getDevices().get(0);
						openDeviceScreen(group.getDisplayName(), deviceUniIDs, device0.getDeviceType(), result.getValue());
					} else {
						self.showMessageDialog(getString(R.string.LIST_Connecting_failed),
										getString(R.string.LIST_Connecting_failed_Note));
					}
					super.onPostExecute(result);
				}
			}.execute();
		} else {
			self().showMessageDialog(	getString(R.string.LIST_No_devices),
					getString(R.string.LIST_No_devices_Note));
		}
	}



	/**
	 * Prompts with the current local name prefilled. A null or empty entry shows a toast and
	 * reopens the same prompt, so it recurs until a name is entered.
	 */
	private void renameDevice(final LedDeviceInfo device) {

		self.showInputDialog(getString(R.string.LIST_Device_rename),
				getString(R.string.LIST_Type_Device_rename), device.getLocalName(),
				(String newName) -> {
					if(newName==null || newName.equalsIgnoreCase("")){ 
						Toast.makeText(self,getString(R.string.LIST_Type_Device_rename_mustInput),Toast.LENGTH_LONG).show();

						self.renameDevice(device);
					}else{
						// Storage is updated first, then the in-memory object. Only the adapter is
						// redrawn, since the grouping itself is unchanged.
						DeviceDatabase.renameDevice(device, newName, DeviceListActivity.this);
						device.setLocalName(newName);
						adapter.notifyDataSetChanged();
					}
				});

	}

	/**
	 * Unlike renameDevice, a successful rename rebuilds the whole list through refreshList,
	 * because group headers are reloaded from DeviceDatabase.
	 */
	private void renameGroup(final DeviceGroup group) {
		self.showInputDialog(
				getString(R.string.LIST_Rename_group_Title),
				getString(R.string.LIST_Rename_group_Note),
				group.getDisplayName(),
				(String newName) -> {
					if (newName == null || newName.equalsIgnoreCase("")) {
						Toast.makeText(self,R.string.LIST_groupName_mustInput, Toast.LENGTH_LONG).show();
						self.renameGroup(group);
					} else {
						DeviceDatabase.renameGroup(group, newName, self);
						self.refreshList();
						self.adapter.notifyDataSetChanged();
					}
				});
	}

	/**
	 * Final step of adding a device checked by connectAndSyncTime. It asks for a display name
	 * prefilled with the device name, copies type and version from the queried state onto the
	 * device, and saves it. An empty name reprompts with the same arguments.
	 */
	private void addNewDevice(final DeviceStateInfoBase deviceState,final LedDeviceInfo device) {
		self.showInputDialog(getString(R.string.LIST_Add_new_Device_Title),
				getString(R.string.LIST_Add_new_Device_Note),
				device.getDeviceName(),
				(String newName) -> {
					if (newName == null || newName.equalsIgnoreCase("")) {
						Toast.makeText(self,getString(R.string.LIST_Type_Device_rename_mustInput), Toast.LENGTH_LONG).show();
						self.addNewDevice(deviceState, device);
					} else {
						device.setLocalName(newName);
						// The reported device type is stored, which the rest of this class reads.
						device.setDeviceType(deviceState.getDeviceType());
						device.setVersion(deviceState.getVersion());
						DeviceDatabase.saveDevice(device,self);
						self.adapter.notifyDataSetChanged();
					}
			});
	}

	/**
	 * Creates a group from the entered text and rebuilds the list so it shows as a new header.
	 */
	private void showAddGroupDialog() {
		self.showInputDialog(getString(R.string.LIST_Add_Group),
				getString(R.string.LIST_Group_name), "",
				(String name) -> {
					DeviceDatabase.createGroup(name, self);
					self.refreshList();
				});
	}

	/**
	 * Builds a context menu whose entries depend on whether the device has a group name. Ungrouped
	 * devices get add-to-group and rename; grouped ones get remove, move and rename. Type 0x54,
	 * the same value as the 84 used elsewhere, adds a wiring entry with id 8 in both cases. Menu
	 * ids, not positions, select the action.
	 */
	private void showDeviceMenu(final LedDeviceInfo device) {
		ActionSheetPopup popup;
		ArrayList<MenuItem> menuItems;
		if (device.getGroupName() == null || device.getGroupName().equalsIgnoreCase("")) {
			// device is not in a group
			menuItems = new ArrayList<>();
			menuItems.add(new MenuItem(1, getString(R.string.LIST_Add_To_Group)));
			menuItems.add(new MenuItem(2, getString(R.string.txt_Rename)));
			if(device.getDeviceType() == 0x54 )
				menuItems.add(new MenuItem(8, getString(R.string.LIST_Device_ChangeWiringType)));
			popup = new ActionSheetPopup(self) {
				@Override
				public void onItemSelected(int index, MenuItem item) {
					if (item.id == 1) { // show group selection
						// With no group list, or with exactly one group, a new group is created
						// instead of showing a chooser.
						if (deviceGroups == null || deviceGroups.size() == 1) {
							addDeviceToNewGroup(device);
						} else {
							moveToGroup(device);
						}

					} else if (item.id == 2) {
						renameDevice(device);
					} else if (item.id == 8) {
						// Wiring for a single device targets only its own MAC address.
						ArrayList<String> ids = new ArrayList<>();
						ids.add(device.getMacAddress());
						connectAndOpenWiring(device, ids);
					}
				}
			};
		} else {
			menuItems = new ArrayList<>();
			menuItems.add(new MenuItem(1, getString(R.string.LIST_DeleteFrom_Group)));
			menuItems.add(new MenuItem(2, getString(R.string.LIST_Move_Group)));
			menuItems.add(new MenuItem(3, getString(R.string.txt_Rename)));

			if(device.getDeviceType() == 84 )
				menuItems.add(new MenuItem(8, getString(R.string.LIST_Device_ChangeWiringType)));

			popup = new ActionSheetPopup(self) {
				@Override
				public void onItemSelected(int index, MenuItem item) {
					if (item.id == 1) { // remove from group
						// The group name is cleared in memory before DeviceDatabase.removeDevice
						// runs and refreshList rebuilds the groups.
						device.setGroupName(null);
						DeviceDatabase.removeDevice(device.getMacAddress(), DeviceListActivity.this);

						refreshList();

					} else if (item.id == 2) {
						moveToGroup(device);
					} else if (item.id == 3) {
						renameDevice(device);
					} else if (item.id == 8) {
						ArrayList<String> ids = new ArrayList<>();
						ids.add(device.getMacAddress());
						connectAndOpenWiring(device, ids);
					}
				}
			};

		}

		popup.setItems(menuItems);
		popup.show(rootLayout);
	}

	/**
	 * Delete and rename are always offered. The wiring entry, id 3 in this menu, appears only when
	 * the first member has type 84.
	 */
	private void showGroupMenu(final DeviceGroup group) {
		ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
		menuItems.add(new MenuItem(1, getString(R.string.LIST_Delete_Group)));
		menuItems.add(new MenuItem(2, getString(R.string.txt_Rename)));
		if (group.getDevices().size() > 0) {
			LedDeviceInfo firstDevice= group.getDevices().get(0);

			if (firstDevice != null) {
				if(firstDevice.getDeviceType() == 84 )
					menuItems.add(new MenuItem(3, getString(R.string.LIST_Device_ChangeWiringType)));
			}
		}

		ActionSheetPopup popup = new ActionSheetPopup(self) {
			@Override
			public void onItemSelected(int index, MenuItem item) {
				if (item.id == 1) { // delete group
					// Members are detached in memory with an empty group name before the group
					// itself is deleted from storage.
					for (LedDeviceInfo device : group.getDevices()) {
						device.setGroupName("");
					}
					DeviceDatabase.deleteGroup(group.getName(), self);
					self.refreshList();

				} else if (item.id == 2) { // rename group
					renameGroup(group);
				} else if (item.id == 3) {
					// Wiring is probed on the first member, and the chosen wiring is then applied
					// to every id in the group.
					LedDeviceInfo groupFirstDevice = group.getDevices().get(0);
					connectAndOpenWiring(groupFirstDevice, group.getDeviceIds());
				}
			}
		};
		popup.setItems(menuItems);
		popup.show(rootLayout);
	}

	/**
	 * Lists only groups whose isMovable() is true. Each entry's id is the group's index in
	 * deviceGroups, and its tag is the group itself, which onItemSelected casts back.
	 */
	private void moveToGroup(final LedDeviceInfo device) {
		ArrayList<MenuItem> items = new ArrayList<>();
		for (DeviceGroup group : deviceGroups) {
			if (group.isMovable()) {
				// The index comes from the full list, so it still counts groups that were skipped
				// as not movable.
				final int i = deviceGroups.indexOf(group);
				items.add(new MenuItem(i, group.getDisplayName(), group));
			}
		}

		ActionSheetPopup popup = new ActionSheetPopup(self) {

			@Override
			public void onItemSelected(int index, MenuItem item) {
				DeviceGroup group = (DeviceGroup) item.tag;
				String groupID = group.getName();
				
				if (group.getDevices().size() > 0) {
					LedDeviceInfo groupFirstDevice = group.getDevices().get(0);
					// A group is capped at four devices, so adding a fifth is refused with the
					// count 4 filled into the message template. Empty groups skip both this limit
					// and the compatibility checks.
					if (group.getDevices().size() >=4) {
						String msg = getString(R.string.LIST_AddGroup_MaxCount_Note).replace("{GroupName}", group.getDisplayName()).replace("{Count}",String.valueOf(4));
						DeviceListActivity.this.self().showMessageDialog(getString(R.string.LIST_Operation_failed), msg);
						return;
					} else if (!isCompatibleWithGroup(group,device) || hasIncompatibleMember(group, device)) {
						String msg = getString(R.string.LIST_Cannot_add_to_group_Title).replace("{GroupName}", group.getDisplayName());
						DeviceListActivity.this.self().showMessageDialog(getString(R.string.LIST_Cannot_add_to_group), msg);
						return;
					}
				}
				
				// The in-memory group name is set before storage is updated; the list is then
				// rebuilt so the device appears under its new header.
				device.setGroupName(group.getName());
				DeviceDatabase.moveDeviceToGroup(device, group.getDeviceIds(),groupID, DeviceListActivity.this);
				refreshList();
			}
		};
		popup.setItems(items);
		popup.show(rootLayout);

	}

	/**
	 * Opens one device. It connects, reads wiring when the type is 84, and hands a one-element id
	 * list to openDeviceScreen with the device's local name as the title.
	 */
	private void openDevice(final LedDeviceInfo ledDevice) {
		showProgress(getString(R.string.txt_Loading));
		new AsyncTask<Void, Void, OperationResult<WiringStruct>>() {
			@Override
			protected OperationResult<WiringStruct> doInBackground(Void... params) {
				OperationResult<WiringStruct> result=new OperationResult<>();
				boolean success = ConnectionManager.getInstance().connect(ledDevice.getMacAddress());

				if (success) {
					if (ledDevice.getDeviceType() == 84) {
						BLEPeripheralClient client = ConnectionManager.getInstance().getClient(ledDevice.getMacAddress());
						try {
							Thread.sleep(500);
						}
						catch (InterruptedException e) {

						}
						result = BleCommands.queryWiringStruct(client, 3000);

					} else {
						result.setValue(new WiringStruct());
					}
					return result;
				} else {
					return new OperationResult<>();
				}
			}

			@Override
			protected void onPostExecute(OperationResult<WiringStruct> result) {
				dismissProgress();
				if (result.getCode() == 200) {
					ArrayList<String> ids = new ArrayList<>();
					ids.add(ledDevice.getMacAddress());
					openDeviceScreen(ledDevice.getLocalName(), ids, ledDevice.getDeviceType(), result.getValue());
				} else {
					self.showMessageDialog(getString(R.string.LIST_Connecting_failed),getString(R.string.LIST_Connecting_failed_Note));
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Chooses the control screen from the device type. Type 0x54 first goes through
	 * needsWiringSetup, and when setup is needed the wiring picker opens instead of any screen.
	 * Otherwise each listed type maps to one activity, with ids, title and type passed as extras.
	 * Unknown types, and 0x54 with a fromPin other than 1, 2 or 3, start nothing.
	 */
	private void openDeviceScreen(String title, ArrayList<String> deviceUniIDs, int type, WiringStruct wiring) {
		if (type == 0x54 && needsWiringSetup(deviceUniIDs, wiring)) {
			// need to set up rgbw ports
			showWiringPicker(wiring, deviceUniIDs);
		} else {
			AppLog.log("deviceType = " + type);
			Intent intent = null;
			// For example, a group whose first member has type 0x15 opens TabRGBWActivity with
			// DeviceType set to 0x15.
			if (type == 0x14 || type == 0x15 || type == 0x34 || type == 0x16 || type == 0x24 || type == 0x44) {
				intent = new Intent(self(), TabRGBWActivity.class);
				intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIDs);
				intent.putExtra("Title", title);
				intent.putExtra("DeviceType", type);
			} else if (type == 0x02 || type == 0x12) {
				intent = new Intent(self(), TabCCT_ALLActivity.class);
				intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIDs);
				intent.putExtra("Title", title);
				intent.putExtra("DeviceType", type);
			} else if (type == 0x22 || type == 0x32) {
				intent = new Intent(self(), TabCCT_BulbActivity.class);
				intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIDs);
				intent.putExtra("Title", title);
				intent.putExtra("DeviceType", type);
			} else if (type == 0x03 || type == 0x13 || type == 0x23 || type == 0xE3) {
				intent = new Intent(self(), TabRGBActivity.class);
				intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIDs);
				intent.putExtra("Title", title);
				intent.putExtra("DeviceType", type);
			} else if (type == 0x01 || type == 0x11 || type == 0x21) {
				intent = new Intent(self(), TabBrightnessActivity.class);
				intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIDs);
				intent.putExtra("Title", title);
				intent.putExtra("DeviceType", type);
			} else if (type == 0xF5) {
				intent = new Intent();
				intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIDs);
				intent.putExtra("Title", title);
				intent.putExtra("DeviceType", type);
				intent.setClass(self(), TabSoundBulbActivity.class);
			} else if (type == 0xE1|| type == 0xE2) {
				intent = new Intent();
				intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIDs);
				intent.putExtra("Title", title);
				intent.putExtra("DeviceType", type);
				intent.setClass(self(), TabBrightnessXmasActivity.class);
			} else if (type == 0x54) {
				intent = new Intent();
				intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIDs);
				intent.putExtra("Title", title);
				intent.putExtra("DeviceType", type);
				// Only type 0x54 receives the wiring as an extra; this putExtra call compiles only
				// because WiringStruct is Serializable or Parcelable.
				intent.putExtra("WiringStruct", wiring);
				// fromPin 1 selects the RGB screen, and fromPin 2 or 3 selects the RGBW screen.
				if (wiring.fromPin == 1) {
					intent.setClass(self(), TabRGBActivity.class);
				} else if (wiring.fromPin == 2 || wiring.fromPin == 3) {
					intent.setClass(self(), TabRGBWActivity.class);
				} else {
					return; // wiring not set
				}
			} else {
				return; // unknown type
			}
			self().startActivity(intent);
		}
	}

	/**
	 * Returns true when the device reports fromPin 0 or toPin 0, or when any listed id has no
	 * saved wiring; a missing key reads as the default 0. For example, fromPin 2 and toPin 1 with
	 * one of two ids never saved returns true.
	 */
	private boolean needsWiringSetup(ArrayList<String> deviceUniIDs, WiringStruct wiring) {
		if (wiring.fromPin == 0) {
			// no wiring reported
			return true;
		} else if (wiring.toPin == 0) {
			return true;
		} else {
			// seek saved info by device serial number
			for (String serial : deviceUniIDs) {
				String wiringKey = "WiringType_RGBW_" + serial;
				int savedType = PrefsStore.getInstance().getInt(wiringKey, 0);
				if (savedType == 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The picker starts from the wiring read from the device, and its selection goes to
	 * applyWiring for all ids.
	 */
	private void showWiringPicker(WiringStruct wiring, ArrayList<String> deviceUniIDs) {
		new WiringTypePopup(self(), wiring) {
			@Override
			public void onSelected(WiringStruct wiring) {
				applyWiring(deviceUniIDs, wiring);
			}
		}.show(rootLayout, Gravity.CENTER, 0, 0);
	}

	/**
	 * Empties the old group list before swapping in a new empty list and a fresh adapter, so
	 * anything still holding the old list also sees it empty.
	 */
	private void clearList() {
		if (deviceGroups != null) {
			deviceGroups.clear();
		}
		deviceGroups = new ArrayList<DeviceGroup>();
		adapter = new DeviceListAdapter(self(), deviceGroups);
		deviceList.setAdapter(adapter);
	}

	/**
	 * Looks up every view and attaches the click handlers. It must run after setContentView and
	 * before refreshList, which uses deviceList.
	 */
	private void initViews() {
		rootLayout = (LinearLayout) findViewById(R.id.activity_devicelist_layoutRoot);
		deviceList = (ExpandableListView) findViewById(R.id.activity_devicelist_lstDevice);
		helpButton = (ImageButton) findViewById(R.id.activity_devicelist_btnHelp);
		scanButton = (ImageButton) findViewById(R.id.activity_devicelist_btn_Scan);
		scanProgress = (ProgressBar) findViewById(R.id.activity_devicelist_progBarScanning);
		titleText = (TextView) findViewById(R.id.activity_devicelist_tvTitle);
		ImageView titleImage = (ImageView) findViewById(R.id.activity_devicelist_ivTitle);
		scanOnLable = (TextView) findViewById(R.id.activity_devicelist_tvScanInfo);
		emptyText = (TextView) findViewById(R.id.activity_devicelist_tvempty);
		allONButton = (Button) findViewById(R.id.activity_devicelist_btnAllON);
		allOFFButton = (Button) findViewById(R.id.activity_devicelist_btnAllOFF);
		addGroupButton = (Button) findViewById(R.id.activity_devicelist_btnAddGroup);
		// The empty-list text is replaced only on API 23 and newer; older versions keep the
		// layout's text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			emptyText.setText(getString(R.string.device_list_no_device));
		}
		deviceList.setEmptyView(emptyText);
		scanProgress.setVisibility(View.INVISIBLE);
		scanOnLable.setVisibility(View.INVISIBLE);
		scanButton.setOnClickListener((View v) -> {
				startScan();
		});

		helpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(self, HelpActivity.class);
				intent.putExtra("update", updateFlag);
				self.startActivity(intent);
			}
		});

		deviceList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				self.adapter.toggleGroup(groupPosition);
				// Returning false lets ExpandableListView perform its own expand or collapse after
				// the adapter records the toggle.
				return false;
			}
		});
		allONButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setAllPower(true);
			}
		});
		allOFFButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setAllPower(false);
			}
		});
		addGroupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddGroupDialog();
			}
		});
	}

	/**
	 * Rebuilds the grouped list from ConnectionManager's devices. It copies and sorts them, groups
	 * them through DeviceDatabase, installs a new adapter with callbacks into this activity, and
	 * reapplies each group's expanded state. With no devices, an empty adapter is installed
	 * without a listener.
	 */
	private void refreshList() {
		AppLog.log("DeviceListActivity DisplayList");
		// Sorting works on a copy, so ConnectionManager's own collection keeps its order.
		ArrayList<LedDeviceInfo> devices = new ArrayList<LedDeviceInfo>(ConnectionManager.getInstance()
				.getDeviceInfos());

		if (devices.size() == 0) {

			deviceGroups = new ArrayList<>();
			adapter = new DeviceListAdapter(self(), deviceGroups);
			deviceList.setAdapter(adapter);
		} else {
			Collections.sort(devices, new DeviceComparator());
			deviceGroups = DeviceDatabase.loadGroups(devices, self());
			
			adapter = new DeviceListAdapter(self(), deviceGroups);
			adapter.setListener(new DeviceListAdapter.AdapterListener() {
				@Override
				public void onDeviceClick(LedDeviceInfo device) {
					openDevice(device);
				}

				@Override
				public void onGroupClick(DeviceGroup group) {
					self.openGroup(group);
				}

				@Override
				public void onGroupPowerChange(DeviceGroup group, boolean action) {
					ArrayList<String> ids = group.getDeviceIds();
					self.setGroupPower(ids, action);
				}

				@Override
				public void onDeviceMenu(LedDeviceInfo device) {
					self.showDeviceMenu(device);
				}

				@Override
				public void onGroupMenu(DeviceGroup group) {
					self.showGroupMenu(group);
				}

				@Override
				public void onDeviceOpen(LedDeviceInfo device) {
					self.powerOnDevice(device);
				}

				@Override
				public void onDeviceSync(LedDeviceInfo device) {
					connectAndSyncTime(device);

				}

				@Override
				public void onDeviceConnect(LedDeviceInfo device) {
					// The row is marked connecting and redrawn before the connection attempt
					// starts.
					device.setState(LedDeviceInfo.DeviceState.STATE_CONNECTING);
					adapter.notifyDataSetChanged();
					// connect in the background
					Flowable.create(emitter -> ConnectionManager.getInstance().connect(device.getMacAddress()), BackpressureStrategy.BUFFER)
								.subscribeOn(Schedulers.io())
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe();
				}
			});
			deviceList.setAdapter(adapter);
			// Expansion is applied after setAdapter so that group indices refer to the new
			// adapter's groups.
			for (int groupIndex = 0; groupIndex < deviceGroups.size(); groupIndex++) {
				if (deviceGroups.get(groupIndex).isExpanded()) {
					deviceList.expandGroup(groupIndex);
				} else {
					deviceList.collapseGroup(groupIndex);
				}
			}
		}
	}

	/**
	 * Toggles power on one device. Timer clients whose device version is 3 or later use
	 * togglePower, and older timer clients use toggleDevicePower. All other clients use
	 * toggleDevicePower after a pause of 200 ms, or 500 ms for type 0x54. A missing client or a
	 * failed connect yields a plain OperationResult, and onPostExecute shows a toast for any code
	 * other than 200.
	 */
	private void powerOnDevice(final LedDeviceInfo device) {

		final String serial = device.getMacAddress();
		ArrayList<String> ids = new ArrayList<>();
		ids.add(serial);
		ConnectionManager.getInstance().trimConnections(ids);
		showProgress(getString(R.string.txt_Loading));
		new AsyncTask<Void, Void, OperationResult<Boolean>>() {
			@Override
			protected OperationResult<Boolean> doInBackground(Void... params) {

				OperationResult<Boolean> ret = null;
				ConnectionManager mgr = ConnectionManager.getInstance();
				BLEPeripheralClient client = ConnectionManager.getInstance().getClient(serial);

				// The client is looked up before connecting, so an id with no client fails here
				// without a connect attempt.
				if (client == null) {
					ret = new OperationResult<>();
				}else if(!mgr.connectAll(ids)){
					ret = new OperationResult<>();
				}else {
					LedDeviceInfo info=mgr.findDeviceInfo(serial);
					if (client.getClass() == BLEPeripheralClientTimer.class) {
						if(info.getVersion()>=3){
							ret = BleCommands.togglePower((BLEPeripheralClientTimer) client);
						}else{
							ret = BleCommands.toggleDevicePower(client);
						}
					} else {
						long pause =200;
						if( info.getDeviceType()== 0x54){
							pause=500;
						}
							try {
								Thread.sleep(pause);
							} catch (InterruptedException e) {
							}

						ret = BleCommands.toggleDevicePower(client);
					}
				}
				return ret;
			}

			@Override
			protected void onPostExecute(OperationResult<Boolean> result) {
				dismissProgress();
				if (result.getCode() != 200) {
					AppLog.log("SendPowerOnAnsy failed:" + result.getErrorMessage());
					Toast.makeText(self(), getString(R.string.LIST_Turn_Failed_Try), Toast.LENGTH_LONG).show();
				}
					super.onPostExecute(result);
			}
		}.execute();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the activity and still passes the key on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			self.finish();
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Sets up the views, then either subscribes to an existing ConnectionManager and shows its
	 * devices, or starts a scan when getInstance returns null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devicelist);

		AppLog.log("DeviceListActivity onCreate");
		initViews();

		ConnectionManager mgr = ConnectionManager.getInstance();
		if (mgr != null) {
			mgr.addObserver(self);
			refreshList();
		} else {
			startScan();
		}
	}

	/**
	 * When a manager exists, the activity unsubscribes and saves the MACs of connected devices
	 * whose names pass LedDeviceInfo.isLedDeviceName. It then sets the PrefsStore flags and closes
	 * the manager.
	 */
	@Override
	public void onDestroy() {
		if (ConnectionManager.getInstance() != null) {
			ConnectionManager.getInstance().deleteObserver(self);

			List<BleDevice> connectedDevices=BleManager.getInstance().getAllConnectedDevice();
			String macList= "";
			for(BleDevice device : connectedDevices){
				if(LedDeviceInfo.isLedDeviceName(device.getName()))
					macList=macList + "," +device.getMac();
			}
			Log.e("退出保存mac","mac = "+macList);
			PrefsStore.getInstance().setString("LAST_MAC_LIST", macList);
			PrefsStore.enabled=true;
			PrefsStore.initialized=true;
			ConnectionManager.getInstance().close();
		}

		AppLog.log("DeviceListActivity onDestroy");
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
			AppLog.log("===========DeviceListActivity.onNewIntent");
			// Only the "FromStartActivity" action, matched ignoring case, re-subscribes and
			// refreshes; every intent is still passed on to the superclass.
			if (intent != null && intent.getAction() != null
					&& intent.getAction().equalsIgnoreCase("FromStartActivity")) {
				AppLog.log("===========DeviceListActivity.onNewIntent  NewIntentAction_FromStartActivity");
				ConnectionManager mgr = ConnectionManager.getInstance();
				if (mgr != null) {
					mgr.addObserver(self);
					refreshList();
				}
			}
		super.onNewIntent(intent);
	}

	@Override
	public void onStop() {
		AppLog.log("onStoponStoponStoponStop");
		super.onStop();
	}

	@Override
	public void update(Observable observable, Object data) {
		// A null payload rebuilds the whole list from ConnectionManager; any other payload only
		// redraws the existing rows through the adapter.
		if (data == null) {
			refreshList();
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Orders devices by getDeviceType() descending, then by MAC address ascending when equal; e.g.
	 * values 0x54 and 0x34 sort as 0x54 first. The subtraction cannot overflow for byte-sized type
	 * values.
	 */
	public class DeviceComparator implements Comparator<LedDeviceInfo> {
		@Override
		public int compare(LedDeviceInfo device1, LedDeviceInfo device2) {
			if (device1.getDeviceType() == device2.getDeviceType()) {
				return device1.getMacAddress().compareTo(device2.getMacAddress());
			} else {
				return device2.getDeviceType() - device1.getDeviceType();
			}
		}
	}

	/**
	 * Restarts discovery. The current manager is unsubscribed and closed and the list is emptied.
	 * After 500 ms on the main handler, a new ConnectionManager is initialised with the system
	 * Bluetooth adapter, starts scanning and gets this activity as its observer.
	 */
	private void startScan() {

		ConnectionManager mgr = ConnectionManager.getInstance();
		if (mgr != null) {
			mgr.deleteObserver(self);
			mgr.close();
		}

		clearList();

        App.getMainHandler().postDelayed(() -> {
			BluetoothManager bluetoothManager = (BluetoothManager) self.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

			// A null adapter means the phone has no Bluetooth adapter, and the dialog's callback
			// finishes the activity.
			if (bluetoothAdapter == null) {

				self.showOkDialog("Bluetooth4.0 not supported.",
						"Can find Bluetooth 4.0 Adapter,Please use other Bluetooth 4.0 phones.",
						new ConfirmCallback() {
							@Override
							public void onResult(boolean result) {
								self.finish();
							}
						});
			} else {
				ConnectionManager.init(bluetoothAdapter, DeviceListActivity.this.self());
				ConnectionManager mgr2 = ConnectionManager.getInstance();
				if (mgr2 != null) {
					mgr2.startScan();
					// The observer is added after startScan, so only notifications sent after this
					// call reach the list.
					mgr2.addObserver(self);
				}

			}
        }, 500);

	}
}
