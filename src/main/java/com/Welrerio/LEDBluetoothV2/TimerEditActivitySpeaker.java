package com.Welrerio.LEDBluetoothV2;

import android.view.Gravity;
import android.widget.BaseAdapter;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.UserControl.RgbcwTimerModePopup;
import com.Welrerio.LEDBluetoothV2.adapter.TimerDetailAdapter;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;

/**
 * Edits the light part of a speaker bulb's timer (type 0xF5): action 0x00 turns the light off,
 * 0x01 on, and a mode from the RGBCW popup sets it. The sound part (extra2..extra7) is kept. Saved
 * with the speaker frame.
 */
public class TimerEditActivitySpeaker extends TimerEditActivity {

	@Override
	protected TimerDetailItem createItem() {
		TimerDetailItem item = TimerDetailItem.createAfterMinutes(2);
		item.actionType = 0x01;
		return item;
	}

	@Override
	protected BaseAdapter createPreviewAdapter(ArrayList<TimerDetailItem> items) {
		return new TimerDetailAdapter(activity, items, deviceType, minDeviceVersion);
	}

	@Override
	protected boolean isPowerOn() {
		return editItem.actionType != 0x00;
	}

	@Override
	protected void setPower(boolean isOn) {
		editItem.setActive(isOn);
		if (isOn && editItem.actionType == 0x00) {
			editItem.actionType = 0x01;
		}
	}

	@Override
	protected void showModePicker() {
		RgbcwTimerModePopup popup = new RgbcwTimerModePopup(activity, deviceType) {
			@Override
			public void sendTimerMode(byte model, byte red, byte green, byte blue, byte warm, byte cool) {
				onModeChosen(model, red, green, blue, warm, cool);
			}
		};
		popup.setTitleText(getString(R.string.TIMER_EditMode));
		popup.showPopup(layoutRoot, Gravity.CENTER, 0, 0);
	}
}
