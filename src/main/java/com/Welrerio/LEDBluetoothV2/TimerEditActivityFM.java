package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.aurora.LEDBlue.R;

/**
 * Edits an FM timer of a speaker bulb (extra2 = 1): its time, repeat days and play minutes. The
 * list opens it for FM timers only; it is the ring editor without the ring choice, and saves the
 * same way.
 */
public class TimerEditActivityFM extends TimerEditActivityRing {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Once the inherited setup has ended the activity, there is nothing more to set up.
		if (isFinishing()) {
			return;
		}
		// The ring choice is hidden and its label reads as FM play, so only time, days and minutes
		// stay editable.
		findViewById(R.id.activity_timer_ring_btnSelectRing).setVisibility(View.GONE);
		((TextView) findViewById(R.id.activity_timer_ring_tvSelectRing)).setText(R.string.sound_timer_paly_fm);
		// A new timer plays FM, where the ring editor's new timer plays a ring.
		if (isNewItem) {
			editItem.extra2 = 1;
		}
	}
}
