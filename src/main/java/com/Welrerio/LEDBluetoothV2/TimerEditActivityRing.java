/*
 * Edits one ring timer for a set of devices and sends the whole timer list to them on save.
 * onCreate reads the device IDs, the existing timers and an optional ID to edit from the launching
 * Intent, and builds a default item when no ID matches. The time, repeat-day and ring pickers and
 * the play-time seek bar all change the shared editItem and redraw from it. save copies the timer
 * list, appends the item only when it is new, and on a background thread sends the timer command
 * and then the current time before finishing with result 0x01.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.BulbCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.UserControl.MultiValuePickerPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.RingSelectPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerPickerPopup;
import com.aurora.LEDBlue.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import smb.android.controls.SMBActivityBase;
import smb.bytes.ByteConvert;

public class TimerEditActivityRing extends SMBActivityBase {

	/**
	 * Lets the anonymous listeners and tasks below reach the activity without qualifying this.
	 */
	private TimerEditActivityRing activity = this;

	private int deviceType;
	private String[] deviceUniIds;
	private int minDeviceVersion;
	private ArrayList<TimerDetailItem> timerItems;
	/**
	 * The single item every picker changes; when editing, it is the same object held in
	 * timerItems, so edits reach the list that save sends.
	 */
	protected TimerDetailItem editItem;
	protected boolean isNewItem = false;

	private View layoutRoot;
	private ImageButton timeButton, weekButton, selectRingButton;
	private Button saveButton, cancelButton;
	private TextView timeText, dayInfoText, playTimeText, ringNameText;
	private SeekBar playTimeSeekBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_timer_ring);

		Intent receivedIntent = getIntent();
		this.deviceType = receivedIntent.getIntExtra("DeviceType", 20);
		ArrayList<String> deviceUniIds = receivedIntent.getStringArrayListExtra("DeviceUniIDs");
		// toArray fills this presized array and returns it.
		this.deviceUniIds = new String[deviceUniIds.size()];
		this.deviceUniIds = deviceUniIds.toArray(this.deviceUniIds);
		this.minDeviceVersion = receivedIntent.getIntExtra("MinDeviceVersion", 255);
		this.timerItems = receivedIntent.getParcelableArrayListExtra("TimerItems");
		String editUniId = receivedIntent.getStringExtra("EditUniID");
		TimerDetailItem editItem = findItem(this.timerItems, editUniId);
		// A missing ID and an ID with no matching timer are treated alike: a fresh item is built
		// and later appended on save.
		if (editUniId == null || editItem == null) {
			editItem = TimerDetailItem.createAfterMinutes(2);
			editItem.extra2 = 2;
			editItem.actionType = 3;
			// The ring ID is split into four bytes and stored reversed, with array index 3 in
			// extra3 and index 0 in extra6; refreshRing and showRingPicker rebuild it in the
			// opposite order.
			byte[] ringtone = ByteConvert.intToBytes(1);
			editItem.extra3 = ringtone[3];
			editItem.extra4 = ringtone[2];
			editItem.extra5 = ringtone[1];
			editItem.extra6 = ringtone[0];
			isNewItem = true;
		}
		this.editItem = editItem;

		// Without a connection it returns to the device list and stops before any view is set up.
		if (ConnectionManager.getInstance() == null) {
			Intent deviceListIntent = new Intent(self(), DeviceListActivity.class);
			deviceListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(deviceListIntent);
			self().finish();
			return;
		}

		// initViews must run first because refreshRing and updateDisplay write to the view fields
		// it assigns.
		initViews();
		refreshRing();
		updateDisplay(this.editItem);
	}

	private TimerDetailItem findItem(ArrayList<TimerDetailItem> timerItems, String findUniId) {
		if (findUniId == null) {
			return null;
		}

		// The match ignores case and returns the first hit, so a duplicate ID later in the list is
		// never edited.
		for (TimerDetailItem item : timerItems) {
			if (item.uuid.equalsIgnoreCase(findUniId)) {
				return item;
			}
		}
		return null;
	}

	private void updateDisplay(TimerDetailItem item) {
		DecimalFormat formatter = new DecimalFormat("00");

		// The "00" pattern pads to two digits, so hour 7 and minute 5 show as 07:05.
		this.timeText.setText(formatter.format(item.hour) + ":" + formatter.format(item.minute));

		boolean[] weekDays = item.getWeekDays();
		String info = "";
		// With no weekday set, the timer is shown as a one-off date, with year stored as an offset
		// from 2000. For example, year 5, month 3, day 9 gives 2005-03-09.
		if (TimerDetailItem.noneTrue(weekDays)) {
			info = formatter.format(item.year + 2000) + "-" + formatter.format(item.month) + "-" + formatter.format(item.day);
			this.dayInfoText.setText(info);
		} else if (TimerDetailItem.allTrue(weekDays)) {
			info = getString(R.string.TIMER_Every_Day);
			this.dayInfoText.setText(info);
		} else {
			// Index 0 is Monday through index 6 Sunday. Selected days are plain, the others are
			// wrapped in a gray font tag, and the result is rendered as HTML.
			for (int i = 0; i < weekDays.length; i++) {
				String dayName = "";
				if (i == 0) {
					dayName = getString(R.string.TIMER_Mo) + " ";
				} else if (i == 1) {
					dayName = getString(R.string.TIMER_Tu) + " ";
				} else if (i == 2) {
					dayName = getString(R.string.TIMER_We) + " ";
				} else if (i == 3) {
					dayName = getString(R.string.TIMER_Th) + " ";
				} else if (i == 4) {
					dayName = getString(R.string.TIMER_Fr) + " ";
				} else if (i == 5) {
					dayName = getString(R.string.TIMER_Sa) + " ";
				} else if (i == 6) {
					dayName = getString(R.string.TIMER_Su) + " ";
				}
				if (weekDays[i]) {
					info += dayName;
				} else {
					info += grayText(dayName);
				}
			}
			this.dayInfoText.setText(Html.fromHtml(info));
		}
	}

	private void save(String[] deviceUniIds) {
		// A copy is sent, so the caller's list is not grown by adding the new item.
		final ArrayList<TimerDetailItem> timers = new ArrayList<>(this.timerItems);
		if (this.isNewItem) {
			timers.add(this.editItem);
		}

		showProgress(getString(R.string.txt_Loading));
		// Sending and the pauses run off the UI thread while the progress dialog is shown; the
		// task always reports true.
		new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				ConnectionManager conn = ConnectionManager.getInstance();
				byte[] command = BulbCommands.buildTimerCommand(timers);
				conn.sendDataSplit(deviceUniIds, command);
				// short pause between the timer data and the time sync
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}

				BleCommands.sendCurrentTime(deviceUniIds);
				// Waits after the time sync before the task returns, so the progress dialog stays
				// up for this long too.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				activity.dismissProgress();
				if (result) {
					// The caller receives result code 0x01 only after both sends have been issued.
					activity.setResult(0x01);
					activity.finish();
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * The dayID is 1-based, 1 for Monday through 7 for Sunday, matching the item IDs in
	 * showRepeatPicker. Any other value gives an empty string.
	 */
	private String getDayName(int dayID)
	{
		String dayName;

		switch (dayID) {
			case 1:
				dayName = getString(R.string.TIMER_Monday);
				break;
			case 2:
				dayName = getString(R.string.TIMER_Tuesday);
				break;
			case 3:
				dayName = getString(R.string.TIMER_Wednesday);
				break;
			case 4:
				dayName = getString(R.string.TIMER_Thursday);
				break;
			case 5:
				dayName = getString(R.string.TIMER_Friday);
				break;
			case 6:
				dayName = getString(R.string.TIMER_Saturday);
				break;
			case 7:
				dayName = getString(R.string.TIMER_Sunday);
				break;
			default:
				dayName = "";
				break;
		}

		return dayName;
	}

	/**
	 * Produces markup for Html.fromHtml in updateDisplay, used to dim days that are not selected.
	 */
	private String grayText(String text) {
		return "<font color=\"" + "#505050" + "\">" + text + "</font>";
	}

	private void initViews() {
		this.layoutRoot = findViewById(R.id.activity_timer_ring_layoutRoot);
		this.timeButton = (ImageButton) findViewById(R.id.activity_timer_ring_btnTime);
		this.weekButton = (ImageButton) findViewById(R.id.activity_timer_ring_btnWeekInfo);
		this.selectRingButton =(ImageButton) findViewById(R.id.activity_timer_ring_btnSelectRing);
		this.saveButton = (Button) findViewById(R.id.activity_timer_ring_btnSave);
		this.cancelButton = (Button) findViewById(R.id.activity_timer_ring_btnCancel);
		this.timeText = (TextView) findViewById(R.id.activity_timer_ring_tvTime);
		this.dayInfoText = (TextView) findViewById(R.id.activity_timer_ring_tvDayInfo);
		this.playTimeText = (TextView) findViewById(R.id.activity_timer_ring_tvPlayTime);
		this.ringNameText = (TextView) findViewById(R.id.activity_timer_ring_tvSelectRing);
		this.playTimeSeekBar = (SeekBar) findViewById(R.id.activity_timer_ring_seekBarPlayTime);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends to the device IDs read from the Intent in onCreate.
				save(deviceUniIds);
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

		selectRingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRingPicker();
			}
		});

		playTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// A progress of 0 gets its own label; any other value is shown as that many
				// minutes.
				if (progress == 0){
					playTimeText.setText(activity.getString(R.string.sound_timer_play));
				} else 	{
					playTimeText.setText(progress + activity.getString(R.string.TIMER_SUN_minute));
				}

				// The seek bar value is cast to a byte and saved as the play time in extra7.
				editItem.extra7 = (byte) progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
	}

	private void refreshRing() {
		// The bytes are rebuilt in the reverse of the order they were stored in, with extra6
		// first, so the original int comes back.
		byte[] ringToneBytes = new byte[] {editItem.extra6, editItem.extra5, editItem.extra4, editItem.extra3};
		int ringToneId = ByteConvert.bytesToInt(ringToneBytes);
		// There is no break, so the last matching name wins; if none matches, the label keeps its
		// layout text.
		for (CallsRemindedActivity.RING_NAME ringName: CallsRemindedActivity.RING_NAME.values()) {
			if (ringName.id == ringToneId) {
				ringNameText.setText(ringName.displayName);
			}
		}

		// The stored byte becomes the seek bar position, which triggers the change listener above
		// when it differs.
		playTimeSeekBar.setProgress(editItem.extra7);
	}

	private void showRingPicker() {
		byte[] ringToneBytes = new byte[] {editItem.extra6, editItem.extra5, editItem.extra4, editItem.extra3};
		int ringToneId = ByteConvert.bytesToInt(ringToneBytes);
		ArrayList<MenuItem> items = new ArrayList<>();
		for (CallsRemindedActivity.RING_NAME ring : CallsRemindedActivity.RING_NAME.values()) {
			items.add(new MenuItem(ring.id, ring.displayName));
		}

		// The popup receives the current ring ID, so it can mark the selection, and the target
		// devices.
		RingSelectPopup ringPopup = new RingSelectPopup(activity, ringToneId, deviceUniIds, items) {
			@Override
			public void onQueryFinished() {
				dismissProgress();
			}

			@Override
			public void onRingSelected(int ring, String name) {
				byte[] ringToneBytes = ByteConvert.intToBytes(ring);
				// The chosen ring is stored with the same reversed byte layout as in onCreate.
				editItem.extra3 = ringToneBytes[3];
				editItem.extra4 = ringToneBytes[2];
				editItem.extra5 = ringToneBytes[1];
				editItem.extra6 = ringToneBytes[0];
				ringNameText.setText(name);
			}
		};
		ringPopup.show(layoutRoot, Gravity.CENTER, 0, 0);

		// The loading dialog is shown after the popup opens and is dismissed by onQueryFinished.
		showProgress(getString(R.string.txt_Loading));
	}

	private void showRepeatPicker() {
		ArrayList<MenuItem> repeatItems = new ArrayList<>();
		boolean[] weekDays = editItem.getWeekDays();
		// Item IDs 1 to 7 map to weekDays indexes 0 to 6, so ID 3 (Wednesday) is checked from
		// weekDays[2].
		for (int i = 1; i <= 7; i++) {
			MenuItem item = new MenuItem(i, getDayName(i));
			item.setChecked(weekDays[i - 1]);
			repeatItems.add(item);
		}
		MultiValuePickerPopup repeatPopup = new MultiValuePickerPopup(this.self()) {
			@Override
			public void onItemsConfirmed(ArrayList<MenuItem> items) {
				// The array starts all false, so any day missing from the confirmed items is
				// cleared.
				boolean[] weekDays = new boolean[7];

				for (MenuItem item : items) {
					weekDays[item.id - 1]  = true;
				}

				// Only the repeat days change; the current hour and minute are passed back
				// unchanged.
				editItem.setTimeOfDayOnDays(editItem.hour, editItem.minute, weekDays);
				updateDisplay(editItem);
			}
		};
		repeatPopup.setTitleText(getString(R.string.TIMER_EditRepeat));
		repeatPopup.setItems(repeatItems);
		repeatPopup.showPopup(layoutRoot, Gravity.CENTER, 0, 0);
	}

	private void showTimePicker() {
		TimerPickerPopup timePickerPopup = new TimerPickerPopup(this.self()) {
			@Override
			public void onTimeChosen(int hour, int minute) {
				// The picked time replaces the hour and minute, and the display is redrawn from
				// the item.
				editItem.setTimeOfDay(hour, minute);
				updateDisplay(editItem);
			}
		};

		// The picker opens at the item's current time rather than a default.
		timePickerPopup.setCurrentTime(editItem.hour, editItem.minute);
		timePickerPopup.showPopup(layoutRoot, Gravity.CENTER, 0, 0);
	}
}
