/*
 * Lets the user edit or create one sunrise or sunset timer that ramps the light between a start
 * level and an end level over a set number of minutes. onCreate reads the device ids, device type,
 * sun mode, minimum device version, timer list and edited id from the Intent. It then finds the
 * timer to edit or builds a default one, and binds the views before loading the timer's values
 * into the three seek bars and text views. The bar listeners keep the two light levels at least 13
 * steps apart, in a direction set by sunMode. Save encodes the whole timer list on a background
 * task, sends it and then the current time to every device, and finishes with result 1.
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
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Common.CommonUtils;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.UserControl.MultiValuePickerPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerPickerPopup;
import com.Welrerio.LEDBluetoothV2.View.TimeLineChangeView;
import com.aurora.LEDBlue.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import smb.android.controls.SMBActivityBase;
import smb.bytes.ByteConvert;
import smb.bytes.DateFormatter;

public class TimerEditChangeSunModeActivity extends SMBActivityBase{

	/**
	 * Kept so the anonymous listeners and the AsyncTask can reach the activity, where a bare this
	 * would mean the inner object.
	 */
	private TimerEditChangeSunModeActivity activity = this;

	private LinearLayout rootLayout;
	private TimeLineChangeView timeLineView;
	private Button saveButton;
	private Button cancelButton;
	private ImageButton weekInfoButton;
	private ImageButton timeButton;

	private TextView timeView;
	private TextView titleView;
	private TextView dayInfoView;
	private TextView durationView;
	private TextView durationInfoView;
	private TextView startLightView;
	private TextView endLightView;
	private SeekBar durationSeekBar;
	private SeekBar startLightSeekBar;
	private SeekBar endLightSeekBar;

	private String[] deviceIds;
	private int deviceType;
	/**
	 * Defaults to 255 when no version is passed, which keeps saveTimers off the path it uses for
	 * device type 21 at version 5 or lower.
	 */
	private int minDeviceVersion = 255;

	/**
	 * findItem returns an element of this list itself, so edits to an existing timer change this
	 * list in place.
	 */
	private ArrayList<TimerDetailItem> timerItems;
	private TimerDetailItem editItem;
	private boolean isNewItem = false;

	private int sunMode = 0;	// 0 = sunrise, otherwise sunset


	/**
	 * Case-insensitive search that returns the first match, or null when the id is null or nothing
	 * matches.
	 */
	private TimerDetailItem findItem(ArrayList<TimerDetailItem> items, String uuid){
		if(uuid == null) return null;
		for(TimerDetailItem item : items){
			if (item.uuid.equalsIgnoreCase(uuid)) return item;
		}
		return null;
	}

	/**
	 * Duration is in minutes and is shown via seconds (value × 60); light bytes are masked to
	 * 0..255 and shown as a whole percent, e.g. 128 * 100 / 255 = 50%.
	 */
	private void setLightProgress(byte durationAsByte, byte startLightAsByte, byte endLightAsByte, byte extraValue) {
		int startLight  = startLightAsByte & 0xff;
		int endLight  = endLightAsByte & 0xff;

		// Each setProgress fires that bar's listener with fromUser false. Setting the start bar
		// may push the end bar, and the end bar is set after it, so the gap rule runs again on the
		// final value.
		durationSeekBar.setProgress(durationAsByte);
		startLightSeekBar.setProgress(startLight & 0xff);
		endLightSeekBar.setProgress(endLight & 0xff);

		durationView.setText(CommonUtils.formatDuration(durationAsByte * 60, activity));
		startLightView.setText(String.valueOf(startLight * 100 / 255) + "%");
		endLightView.setText(String.valueOf(endLight * 100 / 255) + "%");
	}

	/**
	 * Shows the timer's time and its repeat text, then refreshes the time line and the from-to
	 * line.
	 */
	private void showItem(TimerDetailItem item){
		DecimalFormat df = new DecimalFormat("00");
		timeView.setText(DateFormatter.formatTime(activity, item.hour, item.minute));
		boolean[] days = item.getWeekDays();
		if (TimerDetailItem.noneTrue(days)){
			// With no weekday set the timer is a one-off date; the stored year is offset, e.g. 24
			// shows as 2024-MM-DD.
			dayInfoView.setText(df.format(item.year + 2000) + "-" + df.format(item.month) + "-" + df.format(item.day));
		}
		else if (TimerDetailItem.allTrue(days)){
			dayInfoView.setText(getString(R.string.TIMER_Every_Day));
		}
		else{
			String infoText = "";
			// Index 0 is Monday and index 6 is Sunday, so the labels come out in Monday-first
			// order.
			for (int i = 0; i < days.length; i++){
				boolean isEnable = days[i];
				String day = "";
				if (i == 0) day = getString(R.string.TIMER_Mo) + " ";
				else if (i == 1) day = getString(R.string.TIMER_Tu) + " ";
				else if (i == 2) day = getString(R.string.TIMER_We) + " ";
				else if (i == 3) day = getString(R.string.TIMER_Th) + " ";
				else if (i == 4) day = getString(R.string.TIMER_Fr) + " ";
				else if (i == 5) day = getString(R.string.TIMER_Sa) + " ";
				else if (i == 6) day = getString(R.string.TIMER_Su) + " ";

				if (isEnable){
					infoText += day;
				}
				else{
					infoText += grayText(day);
				}
			}

			// Parses the font tags that grayText wraps around disabled days.
			dayInfoView.setText(Html.fromHtml(infoText));
		}

		updateDurationInfo();
	}

	/**
	 * The parameter shadows the deviceIds field; the save button passes that field in.
	 */
	private void saveTimers(String[] deviceIds){
		// Copies the list so that appending a new timer leaves timerItems untouched. The copy
		// still holds the same item objects, so an existing edited item is already in it.
		final ArrayList<TimerDetailItem> timers = new ArrayList<TimerDetailItem>(timerItems);
		// A bar pushed by the other one changes without a release of its own, so all three are
		// read here.
		editItem.value1 = (byte) durationSeekBar.getProgress();
		editItem.value2 = (byte) startLightSeekBar.getProgress();
		editItem.value3 = (byte) endLightSeekBar.getProgress();

		// Only a new timer is appended; an existing one is already in the copy.
		if (isNewItem) timers.add(editItem);

		showProgress(getString(R.string.txt_Loading));
		final String[] ids = deviceIds;

		new AsyncTask<String, Integer, Boolean>(){

			protected Boolean syncTimers(String... params){
				boolean result = true;

				ConnectionManager connectionManager = ConnectionManager.getInstance();
				// Device type 21 at version 5 or lower gets the alternate timer encoding and the
				// adjusted time command; every other case uses the standard pair.
				if(deviceType == 21 && minDeviceVersion <= 5){

					byte[] timerData = LedCommandCodec.encodeTimersAlt(timers);
					AppLog.log("Set Time:" + ByteConvert.bytesToHex(timerData));
					connectionManager.sendToAll(ids, timerData);

					// Waits 500 ms between writing the timers and sending the time.
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}

					BleCommands.sendCurrentTimeAdjusted(ids);
				}else{
					byte[] timerData = LedCommandCodec.encodeTimers(timers);
					AppLog.log("Set Time:" + ByteConvert.bytesToHex(timerData));
					connectionManager.sendToAll(ids, timerData);

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}

					BleCommands.sendCurrentTime(ids);
				}

				// A further 1 s wait before the result goes back to the UI thread.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				return result;
			}

			// Runs on the UI thread via onPostExecute. It closes the progress dialog and, on
			// success, returns result 1 to the caller and closes the screen.
			protected void onSyncFinished(Boolean result) {
				activity.dismissProgress();
				if (result){
					activity.setResult(1);
					activity.finish();
				}
				super.onPostExecute(result);
			}

			@Override
			protected Boolean doInBackground(String... params) {
				return syncTimers(params);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				onSyncFinished(result);
			}
		}.execute();
	}

	/**
	 * Maps 1..7 to Monday..Sunday names; any other value gives an empty string.
	 */
	private String getWeekdayName(int dayOfWeek){
		int strId = 0;
		switch(dayOfWeek){
			case 1:
				strId = R.string.TIMER_Monday; break;
			case 2:
				strId = R.string.TIMER_Tuesday; break;
			case 3:
				strId = R.string.TIMER_Wednesday; break;
			case 4:
				strId = R.string.TIMER_Thursday; break;
			case 5:
				strId = R.string.TIMER_Friday; break;
			case 6:
				strId = R.string.TIMER_Saturday; break;
			case 7:
				strId = R.string.TIMER_Sunday; break;
			default:
				return "";
		}
		return  getString(strId);
	}

	/**
	 * Wraps text in an HTML font tag for Html.fromHtml in showItem.
	 */
	private String grayText(String sourceText){
		String grayColor = "#505050";
		return "<font color=\"" + grayColor + "\">" + sourceText +  "</font>"; // color = #ffffff white, #000000 black
	}

	/**
	 * Opens preset to the timer's current time; a chosen time is stored and the screen is redrawn,
	 * which also moves the end time.
	 */
	private void showTimePicker(){
		TimerPickerPopup timerPicker = new TimerPickerPopup(self()){
			@Override
			public void onTimeChosen(int hour, int minute) {
				editItem.setTimeOfDay(hour, minute);
				showItem(editItem);
			}
		};
		timerPicker.setCurrentTime(editItem.hour, editItem.minute);
		timerPicker.showPopup(rootLayout, Gravity.CENTER, 0, 0);
	}

	/**
	 * Lists the seven days as checkable items whose ids are 1..7, each checked from days[id - 1].
	 */
	private void showWeekPicker(){
		ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
		boolean[] days = editItem.getWeekDays();
		// days are numbered 1 (Monday) to 7 (Sunday)
		for(int i = 1; i <= 7; i++){
			MenuItem item = new MenuItem(i, getWeekdayName(i));
			item.setChecked(days[i - 1]);
			menuItems.add(item);
		}

		MultiValuePickerPopup weekPicker = new MultiValuePickerPopup(self()){
			@Override
			public void onItemsConfirmed(ArrayList<MenuItem> selectedItems) {
				// Built fresh, so any day left unselected becomes false. Confirming with nothing
				// selected leaves all seven false, which showItem displays as a one-off date.
				boolean[] newDays = new boolean[7];

				for(MenuItem item : selectedItems){
					newDays[item.id - 1] = true;
				}

				editItem.setTimeOfDayOnDays(editItem.hour, editItem.minute, newDays);
				showItem(editItem);
			}
		};

		weekPicker.setTitleText(getString(R.string.TIMER_EditRepeat));
		weekPicker.setItems(menuItems);
		weekPicker.showPopup(rootLayout, Gravity.CENTER, 0, 0);
	}

	/**
	 * Feeds the bar values and start time to the time line view. It then builds the end time as
	 * start plus duration minutes, e.g. 06:30 with 30 gives 06:30 to 07:00:00.
	 */
	private void updateDurationInfo(){
		int durationProgress = durationSeekBar.getProgress();
		int startLightProgress = startLightSeekBar.getProgress();
		int endLightProgress = endLightSeekBar.getProgress();

		timeLineView.setTransition(startLightProgress, endLightProgress, durationProgress, editItem.hour, editItem.minute);

		//update time text
		Calendar startTime = Calendar.getInstance();
		startTime.set(Calendar.HOUR_OF_DAY, editItem.hour);
		startTime.set(Calendar.MINUTE, editItem.minute);
		startTime.set(Calendar.SECOND, 0);

		// Only hours, minutes and seconds are formatted, so a ramp past midnight wraps, e.g. 23:50
		// with 30 minutes ends at 00:20:00.
		Calendar endTime = Calendar.getInstance();
		endTime.setTimeInMillis(startTime.getTimeInMillis());
		endTime.add(Calendar.SECOND, durationProgress * 60);

		SimpleDateFormat startFormat = new SimpleDateFormat("HH:mm");
		SimpleDateFormat endFormat = new SimpleDateFormat("HH:mm:ss");
		// Fills the {StartTime} and {EndTime} placeholders of the localized string.
		String info = getString(R.string.TIMER_SUN_FromTo).replace("{StartTime}", startFormat.format(startTime.getTime())).replace("{EndTime}", endFormat.format(endTime.getTime()));

		durationInfoView.setText(info);
	}

	/**
	 * Must run before setLightProgress and showItem, which write to the views found here.
	 */
	public void initViews() {
		rootLayout = (LinearLayout) findViewById(R.id.activity_timer_edit_sunmode_layoutRoot);
		timeLineView = (TimeLineChangeView) findViewById(R.id.activity_timer_edit_sunmode_timeLineView1);
		cancelButton = (Button)findViewById(R.id.activity_timer_edit_sunmode_btnCancel);
		saveButton = (Button)findViewById(R.id.activity_timer_edit_sunmode_btnSave);
		weekInfoButton = (ImageButton)findViewById(R.id.activity_timer_edit_sunmode_btnWeekInfo);
		timeButton = (ImageButton)findViewById(R.id.activity_timer_edit_sunmode_btnTime);

		titleView = (TextView)findViewById(R.id.activity_timer_edit_sunmode_tvTitle);
		timeView = (TextView)findViewById(R.id.activity_timer_edit_sunmode_tvTime);
		dayInfoView = (TextView)findViewById(R.id.activity_timer_edit_sunmode_tvDayInfo);
		durationView = (TextView)findViewById(R.id.activity_timer_edit_sunmode_tvDuration);
		durationInfoView = (TextView)findViewById(R.id.activity_timer_edit_sunmode_tvDurationInfo);
		startLightView = (TextView)findViewById(R.id.activity_timer_edit_sunmode_tvStartLight);
		endLightView = (TextView)findViewById(R.id.activity_timer_edit_sunmode_tvEndLight);
		durationSeekBar = (SeekBar)findViewById(R.id.activity_timer_edit_sunmode_seekBarDuration);
		startLightSeekBar = (SeekBar)findViewById(R.id.activity_timer_edit_sunmode_seekBarStartLight);
		endLightSeekBar = (SeekBar)findViewById(R.id.activity_timer_edit_sunmode_seekBarEndLight);

		timeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker();
			}
		});
		weekInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWeekPicker();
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
				activity.saveTimers(deviceIds);
			}
		});

		durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Keeps the duration at least 1 minute. The setProgress call re-enters this
				// listener with 1, so the label shows the corrected value.
				if (seekBar.getProgress() == 0) seekBar.setProgress(1);
				durationView.setText(CommonUtils.formatDuration(seekBar.getProgress() * 60, activity));
				// Programmatic changes skip the info refresh; onCreate calls showItem afterwards,
				// which refreshes it once.
				if (fromUser) updateDurationInfo();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (seekBar.getProgress() == 0) seekBar.setProgress(1);
				// Stores the duration on release; saveTimers reads all bars again anyway.
				editItem.value1 = (byte)seekBar.getProgress();
			}
		});

		startLightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label is set before clamping, but a clamping setProgress re-enters this
				// method and rewrites it.
				startLightView.setText(String.valueOf(seekBar.getProgress() * 100 / 255) + "%");

				int endLightProgress = endLightSeekBar.getProgress();
				if(sunMode == 0){
					if (seekBar.getProgress() > 243) seekBar.setProgress(243); //start light的value不能超過243 (end light的value跟它差了13)
					// Sunrise example: start dragged to 200 with end at 205 moves end to 213; the
					// end bar's listener then sees a gap of exactly 13 and leaves start alone.
					if (endLightProgress - seekBar.getProgress() < 13) endLightSeekBar.setProgress(seekBar.getProgress() + 13); //end light的value只能比start light的value大
				}
				else{
					if (seekBar.getProgress() < 13) seekBar.setProgress(13); //start light的value不能低於13
					// Sunset example: start dragged to 100 with end at 95 moves end to 87, so the
					// start stays at least 13 above the end.
					if (seekBar.getProgress() - endLightProgress < 13)endLightSeekBar.setProgress(seekBar.getProgress() - 13); //start light的value只能比end light的value大
				}

				if (fromUser) updateDurationInfo();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				editItem.value2 = (byte)seekBar.getProgress();
			}
		});

		endLightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Mirrors the start bar: in sunrise mode the end stays at least 13 above the
				// start, in sunset mode at least 13 below it.
				endLightView.setText(String.valueOf(seekBar.getProgress() * 100 / 255) + "%");

				int startLightProgress = startLightSeekBar.getProgress();
				if(sunMode == 0){
					if (seekBar.getProgress() < 13) seekBar.setProgress(13); //end light的value不能低於13
					// Sunrise example: end dragged to 50 with start at 45 moves start to 37.
					if (seekBar.getProgress() - startLightProgress < 13) startLightSeekBar.setProgress(seekBar.getProgress() - 13); //end light的value只能比start light的value大
				}
				else{
					if (seekBar.getProgress() > 243) seekBar.setProgress(243); //end light的value不能超過243 (start light的value跟它差了13)
					// Sunset example: end dragged to 100 with start at 110 moves start to 113.
					if (startLightProgress - seekBar.getProgress() < 13) startLightSeekBar.setProgress(seekBar.getProgress() + 13); //start light的value只能比end light的value大
				}

				if (fromUser) updateDurationInfo();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				editItem.value3 = (byte)seekBar.getProgress();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_timer_edit_change_sunmode);

		// Missing extras fall back to device type 20, sunrise mode and version 255.
		deviceType = getIntent().getIntExtra("DeviceType", 20);
		sunMode = getIntent().getIntExtra("SunMode", 0);

		ArrayList<String> idList = getIntent().getStringArrayListExtra("DeviceUniIDs");
		deviceIds = new String[idList.size()];
		deviceIds = idList.toArray(deviceIds);

		minDeviceVersion = getIntent().getIntExtra("MinDeviceVersion", 0xFF);
		timerItems = getIntent().getParcelableArrayListExtra("TimerItems");
		String editUuid = getIntent().getStringExtra("EditUniID");

		editItem = findItem(timerItems, editUuid);
		// A missing or unknown id creates a new timer, which save appends to the list.
		if(editUuid == null || editItem == null){
			// create new timer
			editItem = TimerDetailItem.createAfterMinutes(2);
			if(sunMode == 0){
				// Sunrise defaults: starts at 06:30 and ramps from light 0 up to 0xFF; sunset
				// defaults run from 0xFF down to 0 at 17:30.
				editItem.actionType = -95;
				editItem.setTimeOfDay(6, 30);
				editItem.value2 = 0x00;
				editItem.value3 = (byte)0xFF;
			}
			else{
				editItem.actionType = -94;
				editItem.setTimeOfDay(17, 30);
				editItem.value2 = (byte)0xFF;
				editItem.value3 = 0x00;
			}
			// New timers run 30 minutes and start active.
			editItem.value1 = 30;
			editItem.setActive(true);

			isNewItem = true;
		}

		// With no connection manager, returns to the device list with CLEAR_TOP and stops here,
		// before any view is bound.
		if (ConnectionManager.getInstance() == null) {
			Intent intent = new Intent(self(), DeviceListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			self().finish();
			return;
		}

		initViews();

		// Bars are filled before showItem so that the time line and the from-to text use the
		// loaded values.
		setLightProgress(editItem.value1, editItem.value2, editItem.value3, editItem.value4);
		showItem(editItem);
		if(sunMode == 0) {
			titleView.setText(getString(R.string.TIMER_EditTitle) + " - " + getString(R.string.TIMER_SUN_Sunrise));
		}
		else {
			titleView.setText(getString(R.string.TIMER_EditTitle) + " - " + getString(R.string.TIMER_SUN_Sunset));
		}
	}
}
