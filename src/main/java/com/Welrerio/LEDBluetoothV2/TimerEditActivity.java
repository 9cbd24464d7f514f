package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.BulbCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.UserControl.CctTimerPickerPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.MultiValuePickerPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerModePopup;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerPickerPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.WiringTimerModePopup;
import com.Welrerio.LEDBluetoothV2.adapter.TimerItemAdapter;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;
import java.util.Arrays;

import smb.android.controls.SMBActivityBase;

/**
 * Edits one timer of an LED lamp: its time, repeat days, on or off, and the mode it switches to,
 * chosen with the popup that fits the lamp type. The timer is shown as the list draws it. Save sends
 * the whole list to every lamp and returns result 1.
 */
public class TimerEditActivity extends SMBActivityBase {

	/**
	 * Lets the anonymous listeners and popups below reach the activity, where this is the
	 * listener.
	 */
	protected TimerEditActivity activity = this;

	protected int deviceType;
	private String[] deviceUniIds;
	protected int minDeviceVersion;
	private WiringStruct wiringStruct;
	private ArrayList<TimerDetailItem> timerItems;
	protected TimerDetailItem editItem;
	private boolean isNewItem = false;

	protected View layoutRoot;
	private FrameLayout previewLayout;
	private BaseAdapter previewAdapter;
	private ImageButton timeButton, weekButton, modeButton;
	private RadioGroup powerGroup;
	private Button saveButton, cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_timer_edit);

		Intent receivedIntent = getIntent();
		// Defaults when an extra is missing: type 20 here, version 255 below.
		this.deviceType = receivedIntent.getIntExtra("DeviceType", 20);
		ArrayList<String> deviceUniIds = receivedIntent.getStringArrayListExtra("DeviceUniIDs");
		// The DeviceUniIDs extra is required; the list is turned into the array every send goes
		// to.
		this.deviceUniIds = deviceUniIds.toArray(new String[deviceUniIds.size()]);
		// With the default 255 the legacy frame in sendTimers is never chosen.
		this.minDeviceVersion = receivedIntent.getIntExtra("MinDeviceVersion", 255);
		this.wiringStruct = (WiringStruct) receivedIntent.getSerializableExtra("WiringStruct");
		// Must be present: save copies it and findItem searches it.
		this.timerItems = receivedIntent.getParcelableArrayListExtra("TimerItems");
		this.editItem = findItem(this.timerItems, receivedIntent.getStringExtra("EditUniID"));
		// With no matching item a new timer is made; it is appended to the list only on save.
		if (this.editItem == null) {
			this.editItem = createItem();
			isNewItem = true;
		}

		// Runs after the extras are read. With no connection it returns to the device list,
		// clearing the activities above it, and ends before any view is set up. Subclasses check
		// isFinishing after calling this.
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

	private TimerDetailItem findItem(ArrayList<TimerDetailItem> timerItems, String findUniId) {
		if (findUniId == null) {
			return null;
		}
		for (TimerDetailItem item : timerItems) {
			// Match ignores case; every item in the list needs a non-null uuid.
			if (item.uuid.equalsIgnoreCase(findUniId)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * A new LED timer is on, two minutes ahead, with the preset mode (full warm white).
	 */
	protected TimerDetailItem createItem() {
		TimerDetailItem item = TimerDetailItem.createAfterMinutesPreset(2);
		item.setActiveWithDefaults(true);
		return item;
	}

	protected BaseAdapter createPreviewAdapter(ArrayList<TimerDetailItem> items) {
		return new TimerItemAdapter(activity, items, deviceType, minDeviceVersion);
	}

	/**
	 * Subclasses override this and setPower where power is kept differently.
	 */
	protected boolean isPowerOn() {
		return editItem.active;
	}

	/**
	 * Off keeps the preset mode in the item, so switching on again starts from it.
	 */
	protected void setPower(boolean isOn) {
		editItem.setActiveWithDefaults(isOn);
	}

	private void updateDisplay() {
		previewLayout.removeAllViews();
		// The list's own adapter draws the item at position 0, with no recycled view, so each call
		// rebuilds the preview.
		previewLayout.addView(previewAdapter.getView(0, null, previewLayout));
		// The mode only applies to a timer that switches on.
		modeButton.setEnabled(isPowerOn());
	}

	private void initViews() {
		this.layoutRoot = findViewById(R.id.activity_timer_edit_layoutRoot);
		this.previewLayout = (FrameLayout) findViewById(R.id.activity_timer_edit_layoutPreview);
		this.timeButton = (ImageButton) findViewById(R.id.activity_timer_edit_btnTime);
		this.weekButton = (ImageButton) findViewById(R.id.activity_timer_edit_btnWeekInfo);
		this.modeButton = (ImageButton) findViewById(R.id.activity_timer_edit_btnMode);
		this.powerGroup = (RadioGroup) findViewById(R.id.activity_timer_edit_rgPower);
		this.saveButton = (Button) findViewById(R.id.activity_timer_edit_btnSave);
		this.cancelButton = (Button) findViewById(R.id.activity_timer_edit_btnCancel);
		// The one-item list holds the same editItem object, so each edit shows in the preview
		// without a new adapter.
		this.previewAdapter = createPreviewAdapter(new ArrayList<>(Arrays.asList(editItem)));

		// Checked before the listener is set, so showing the state changes nothing in the item.
		powerGroup.check(isPowerOn() ? R.id.activity_timer_edit_rdbtnOn : R.id.activity_timer_edit_rdbtnOff);
		powerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				setPower(checkedId == R.id.activity_timer_edit_rdbtnOn);
				updateDisplay();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		timeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker();
			}
		});
		weekButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRepeatPicker();
			}
		});
		modeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showModePicker();
			}
		});
	}

	/**
	 * Stores a mode as the popups report it: model 0x41 with RGB in value1..3 and warm in value4
	 * (warm and cool in value1 and value2 on the CCT lamps), 0x42 with warm in value4 and cool in
	 * extra1, or an effect id with its speed in value1.
	 */
	protected void onModeChosen(byte model, byte v1, byte v2, byte v3, byte v4, byte extra1) {
		// All values are stored in one call, then the preview is redrawn.
		editItem.setActionValuesWithExtra(model, v1, v2, v3, v4, extra1);
		updateDisplay();
	}

	/**
	 * CCT lamps (18, 34, 50) get the warm and cool levels, 227 the GV colour wheel with its
	 * effects, and the others the colour and warm page that follows the lamp's wiring.
	 */
	protected void showModePicker() {
		if (deviceType == 0x12 || deviceType == 0x22 || deviceType == 0x32) {
			// Stored levels are read as unsigned bytes and scaled to 0..1: 0xFF gives 1.0, 0x80
			// gives 128/255, about 0.5.
			CctTimerPickerPopup popup = new CctTimerPickerPopup(activity, deviceType, (editItem.value1 & 0xFF) / 255f, (editItem.value2 & 0xFF) / 255f) {
				@Override
				public void sendCctValues(byte model, byte warm, byte cool, byte mix, byte colorTemperature) {
					// The CCT popup's mix and colour temperature land in value3 and value4; extra1
					// is always 0 here.
					onModeChosen(model, warm, cool, mix, colorTemperature, (byte) 0);
				}
			};
			popup.setTitleText(getString(R.string.TIMER_EditMode));
			popup.showPopup(layoutRoot, Gravity.CENTER, 0, 0);
		} else if (deviceType == 0xE3) {
			TimerModePopup popup = new TimerModePopup(activity, deviceType) {
				@Override
				public void sendTimerMode(byte model, byte red, byte green, byte blue, byte warm) {
					// The colour wheel reports no extra value, so extra1 is 0.
					onModeChosen(model, red, green, blue, warm, (byte) 0);
				}
			};
			popup.setTitleText(getString(R.string.TIMER_EditMode));
			popup.showPopup(layoutRoot, Gravity.CENTER, 0, 0);
		} else {
			WiringTimerModePopup popup = new WiringTimerModePopup(activity, deviceType, wiringStruct) {
				@Override
				public void sendTimerMode(byte model, byte red, byte green, byte blue, byte warm) {
					onModeChosen(model, red, green, blue, warm, (byte) 0);
				}
			};
			popup.setTitleText(getString(R.string.TIMER_EditMode));
			popup.showPopup(layoutRoot, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * Runs in the background. Type 0x15 up to version 5 takes the alternate frame and clock, and
	 * the speaker bulb (0xF5) its own frame, as the list sends them.
	 */
	private void sendTimers(ArrayList<TimerDetailItem> timers) {
		ConnectionManager conn = ConnectionManager.getInstance();
		// Legacy needs both type 0x15 and a version of 5 or less. It also picks the adjusted clock
		// below, so frame and clock always match.
		boolean legacy = deviceType == 0x15 && minDeviceVersion <= 5;
		if (legacy) {
			conn.sendToAll(deviceUniIds, LedCommandCodec.encodeTimersAlt(timers));
		} else if (deviceType == 0xF5) {
			conn.sendDataSplit(deviceUniIds, BulbCommands.buildTimerCommand(timers));
		} else {
			conn.sendDataSplit(deviceUniIds, LedCommandCodec.encodeTimers(timers));
		}
		// short pause between the timer data and the time sync
		try {
			// An interruption only cuts the pause short; the time sync is still sent.
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		if (legacy) {
			BleCommands.sendCurrentTimeAdjusted(deviceUniIds);
		} else {
			BleCommands.sendCurrentTime(deviceUniIds);
		}
	}

	private void save() {
		// A copy, so the list from the intent stays unchanged. An edited existing item is the same
		// object and is changed in place, and a new one goes at the end.
		final ArrayList<TimerDetailItem> timers = new ArrayList<>(this.timerItems);
		if (this.isNewItem) {
			timers.add(this.editItem);
		}

		showProgress(getString(R.string.txt_Loading));
		new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				sendTimers(timers);
				try {
					// An extra second before the progress closes. The task always returns true and
					// onPostExecute ignores the result.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				activity.dismissProgress();
				// Result 1 on every save. Cancel only finishes, leaving the default cancelled
				// result.
				activity.setResult(1);
				activity.finish();
			}
		}.execute();
	}

	private String getDayName(int dayID) {
		// Order is Monday..Sunday for dayID 1..7; any other dayID throws
		// ArrayIndexOutOfBoundsException.
		int[] names = {R.string.TIMER_Monday, R.string.TIMER_Tuesday, R.string.TIMER_Wednesday, R.string.TIMER_Thursday,
				R.string.TIMER_Friday, R.string.TIMER_Saturday, R.string.TIMER_Sunday};
		return getString(names[dayID - 1]);
	}

	private void showRepeatPicker() {
		ArrayList<MenuItem> repeatItems = new ArrayList<>();
		boolean[] weekDays = editItem.getWeekDays();
		// Menu ids run 1..7 (Monday..Sunday) while weekDays is indexed 0..6.
		for (int i = 1; i <= 7; i++) {
			MenuItem item = new MenuItem(i, getDayName(i));
			item.setChecked(weekDays[i - 1]);
			repeatItems.add(item);
		}
		MultiValuePickerPopup repeatPopup = new MultiValuePickerPopup(activity) {
			@Override
			public void onItemsConfirmed(ArrayList<MenuItem> items) {
				// No day confirmed gives a one-shot timer.
				boolean[] weekDays = new boolean[7];
				for (MenuItem item : items) {
					// Menu ids 1..7 map to indexes 0..6.
					weekDays[item.id - 1] = true;
				}
				// Keeps the hour and minute and replaces only the days.
				editItem.setTimeOfDayOnDays(editItem.hour, editItem.minute, weekDays);
				updateDisplay();
			}
		};
		repeatPopup.setTitleText(getString(R.string.TIMER_EditRepeat));
		repeatPopup.setItems(repeatItems);
		repeatPopup.showPopup(layoutRoot, Gravity.CENTER, 0, 0);
	}

	private void showTimePicker() {
		TimerPickerPopup timePickerPopup = new TimerPickerPopup(activity) {
			@Override
			public void onTimeChosen(int hour, int minute) {
				editItem.setTimeOfDay(hour, minute);
				updateDisplay();
			}
		};
		// The picker opens at the timer's current time.
		timePickerPopup.setCurrentTime(editItem.hour, editItem.minute);
		timePickerPopup.showPopup(layoutRoot, Gravity.CENTER, 0, 0);
	}
}
