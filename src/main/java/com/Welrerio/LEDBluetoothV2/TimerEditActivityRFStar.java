/*
 * Edits one CDTimer of the RF timer-client lamps: the one in the passed list that matches
 * EditUniID, or a new one two minutes ahead when none matches. Every edit goes through editItem
 * and then updateDisplay, which redraws the single preview row with TimerListAdapter; setTime
 * keeps the stored date in step with the hour and minute. The save step sends the full list to
 * each lamp in the background and stops at the first failure. It writes the list to the store for
 * each lamp only when every lamp accepted it; a failure offers a retry.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.Data.CDTimer;
import com.Welrerio.LEDBluetoothV2.Data.EffectDataLoader;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerPickerPopup;
import com.Welrerio.LEDBluetoothV2.adapter.TimerListAdapter;
import com.aurora.LEDBlue.R;
import com.oblevik.core.BLEPeripheralClientTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import smb.android.controls.SMBActivityBase;

/**
 * Edits one timer of the RF timer-client lamps: its time, every day or the next day that time comes,
 * and on or off. Save writes the whole list to every lamp and, when all took it, stores it for
 * each lamp (the list reads only the store), then returns result 1.
 */
public class TimerEditActivityRFStar extends SMBActivityBase {

	private TimerEditActivityRFStar activity = this;

	private int deviceType;
	private String[] deviceUniIds;
	/**
	 * The list as received; save copies it, so a new timer never enters this list itself, while an
	 * existing timer is edited in place through editItem.
	 */
	private ArrayList<CDTimer> timerItems;
	private CDTimer editItem;
	/**
	 * True when editItem was made here; save then appends it to the copy it sends.
	 */
	private boolean isNewItem = false;

	private View layoutRoot;
	private FrameLayout previewLayout;
	private TimerListAdapter previewAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_timer_edit_rfstar);

		Intent receivedIntent = getIntent();
		// 0x14 is the type used when the intent carries none; it only reaches the preview adapter.
		this.deviceType = receivedIntent.getIntExtra("DeviceType", 0x14);
		ArrayList<String> deviceUniIds = receivedIntent.getStringArrayListExtra("DeviceUniIDs");
		this.deviceUniIds = deviceUniIds.toArray(new String[deviceUniIds.size()]);
		this.timerItems = receivedIntent.getParcelableArrayListExtra("TimerItems");
		this.editItem = findItem(this.timerItems, receivedIntent.getStringExtra("EditUniID"));
		// A new timer is on, two minutes ahead; it is appended to the list only on save.
		if (this.editItem == null) {
			Calendar at = Calendar.getInstance();
			at.add(Calendar.MINUTE, 2);
			this.editItem = new CDTimer();
			this.editItem.setPowerOn(true);
			// The editItem field must be assigned first, since setTime writes its fields.
			setTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
			isNewItem = true;
		}

		// Without a connection manager the device list is brought back and this screen ends before
		// initViews, so no view or listener is set up.
		if (ConnectionManager.getInstance() == null) {
			Intent deviceListIntent = new Intent(self(), DeviceListActivity.class);
			deviceListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(deviceListIntent);
			self().finish();
			return;
		}

		initViews();
		updateDisplay();
	}

	private CDTimer findItem(ArrayList<CDTimer> timerItems, String findUniId) {
		if (findUniId == null) {
			return null;
		}
		for (CDTimer item : timerItems) {
			// The search id is the receiver of equalsIgnoreCase, so an item with a null uniID
			// simply fails to match.
			if (findUniId.equalsIgnoreCase(item.getUniId())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * A timer that is not every day runs on the next day its time comes: today, or tomorrow when
	 * the time has passed.
	 */
	private void setTime(int hour, int minute) {
		Calendar next = Calendar.getInstance();
		next.set(Calendar.HOUR_OF_DAY, hour);
		next.set(Calendar.MINUTE, minute);
		next.set(Calendar.SECOND, 0);
		// A time equal to now counts as passed. For example, at 14:30:20 a pick of 14:30 gives
		// 14:30:00, which is not after now, so the date moves to tomorrow; a pick of 14:31 keeps
		// today.
		if (!next.after(Calendar.getInstance())) {
			next.add(Calendar.DAY_OF_MONTH, 1);
		}
		editItem.setHour(hour);
		editItem.setMinute(minute);
		editItem.setYear(next.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, so January is stored as 1.
		editItem.setMonth(next.get(Calendar.MONTH) + 1);
		editItem.setDay(next.get(Calendar.DAY_OF_MONTH));
	}

	private void updateDisplay() {
		previewLayout.removeAllViews();
		previewLayout.addView(previewAdapter.getView(0, null, previewLayout));
	}

	private void initViews() {
		this.layoutRoot = findViewById(R.id.activity_timer_edit_rfstar_layoutRoot);
		this.previewLayout = (FrameLayout) findViewById(R.id.activity_timer_edit_rfstar_layoutPreview);
		// The adapter gets a one-item list, so position 0 in updateDisplay is always editItem.
		this.previewAdapter = new TimerListAdapter(activity, new ArrayList<>(Arrays.asList(editItem)), deviceType);
		ImageButton timeButton = (ImageButton) findViewById(R.id.activity_timer_edit_rfstar_btnTime);
		CheckBox everyDayBox = (CheckBox) findViewById(R.id.activity_timer_edit_rfstar_cbEveryDay);
		RadioGroup powerGroup = (RadioGroup) findViewById(R.id.activity_timer_edit_rfstar_rgPower);

		// Set before the listener is attached, so showing the saved state does not call setTime or
		// change the item.
		everyDayBox.setChecked(editItem.isEveryDay());
		everyDayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editItem.setEveryDay(isChecked);
				// The date is worked out again for the current hour and minute, whichever way the
				// box went.
				setTime(editItem.getHour(), editItem.getMinute());
				updateDisplay();
			}
		});
		powerGroup.check(editItem.isPowerOn() ? R.id.activity_timer_edit_rfstar_rdbtnOn : R.id.activity_timer_edit_rfstar_rdbtnOff);
		powerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				editItem.setPowerOn(checkedId == R.id.activity_timer_edit_rfstar_rdbtnOn);
				updateDisplay();
			}
		});
		timeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimerPickerPopup timePickerPopup = new TimerPickerPopup(activity) {
					@Override
					public void onTimeChosen(int hour, int minute) {
						setTime(hour, minute);
						updateDisplay();
					}
				};
				timePickerPopup.setCurrentTime(editItem.getHour(), editItem.getMinute());
				timePickerPopup.showPopup(layoutRoot, Gravity.CENTER, 0, 0);
			}
		});
		((Button) findViewById(R.id.activity_timer_edit_rfstar_btnCancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		((Button) findViewById(R.id.activity_timer_edit_rfstar_btnSave)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		// A fresh copy is made on each call, so a retry after a failure appends a new timer once,
		// not twice.
		final ArrayList<CDTimer> timers = new ArrayList<>(this.timerItems);
		if (this.isNewItem) {
			timers.add(this.editItem);
		}

		showProgress(getString(R.string.txt_Loading));
		new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				ConnectionManager conn = ConnectionManager.getInstance();
				// Stops at the first lamp that fails, as the list's delete does.
				for (String mac : deviceUniIds) {
					OperationResult<Boolean> result = BleCommands.sendTimers((BLEPeripheralClientTimer) conn.getClient(mac), timers);
					// A null result or any code but 200 is a failure; lamps earlier in the loop
					// have already taken the new list.
					if (result == null || result.getCode() != 200) {
						return false;
					}
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean succeed) {
				activity.dismissProgress();
				if (succeed) {
					// Each lamp gets the same list stored under its own id.
					for (String mac : deviceUniIds) {
						EffectDataLoader.saveTimers(timers, mac, activity);
					}
					activity.setResult(1);
					activity.finish();
				} else {
					activity.showConfirmDialog(getString(R.string.str_Note), getString(R.string.TIME_Save_failed_Try), new SMBActivityBase.ConfirmCallback() {
						@Override
						public void onResult(boolean isYes) {
							if (isYes) {
								save();
							}
						}
					});
				}
			}
		}.execute();
	}
}
