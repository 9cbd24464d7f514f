/*
 * Shows a vertical slider for the brightness of the devices named in the arguments, and sends a
 * mode command with the chosen level to all of them. onCreateView reads the device ids and the
 * activity's shared state before initViews fills the slider from that state. applyBrightness turns
 * slider percent into 0–255, and refreshBrightness turns it back.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.View.VerticalSeekBar;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;

public class BrightnessFragment extends Fragment {

	TextView brightnessText;
	VerticalSeekBar brightnessBar;
	int deviceType;
	String[] deviceIds;
	private RGBWDeviceStateInfo deviceState;
	private LEDControlTabFragmentActivityBase activity;
	
	private void applyBrightness(float progress) {

		// Progress is a fraction from 0 to 1, floored at 0.01 so the level never reaches zero: 0
		// gives 2, 0.5 gives 127 (127.5 truncated), 1 gives 255.
		int brightness = (int)((progress < 0.01 ? 0.01f : progress) * 255);

		// The activity's shared state is updated only when one was found at creation; the command
		// goes to every device either way.
		if (deviceState != null) {
			deviceState.setBrightness(brightness);
			activity.setDeviceState(deviceState);
		}

		byte[] command = LedCommandCodec.buildModeCommand(brightness);
		ConnectionManager.getInstance().sendToAll(deviceIds, command);
	}

	private void initViews(final View fragmentView) {
		
		brightnessText = (TextView)fragmentView.findViewById(R.id.activity_ctr_brightness_tvBrightness);
		brightnessBar = (VerticalSeekBar)fragmentView.findViewById(R.id.activity_ctr_brightness_mySeekBarBrightness);

		if (deviceState != null) {
	    	refreshBrightness(deviceState);
		}
    	brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int brightness = seekBar.getProgress();
				applyBrightness((float)brightness / 100.0f);
				brightnessText.setText(getString(R.string.str_Brightness)+":"+brightness+"%");
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				brightnessText.setText(getString(R.string.str_Brightness)+":"+progress+"%");
				// setProgress calls from refreshBrightness arrive with fromUser false, so they
				// only relabel; a drag sends on every step, and onStopTrackingTouch sends the
				// final value again.
				if (fromUser) {
					applyBrightness((float)progress / 100.0f);
				}
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
	        View fragmentView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_ctr_brightness, null);

			if (this.getArguments() != null) {
	    			ArrayList<String> deviceUniIds = getArguments().getStringArrayList("DeviceUniIDs");
	    			deviceIds = new String[deviceUniIds.size()];
	    			deviceIds = deviceUniIds.toArray(deviceIds);
	    			deviceType = getArguments().getInt("DeviceType");
			}
			activity = (LEDControlTabFragmentActivityBase)getActivity();

			deviceState = (RGBWDeviceStateInfo)activity.getDeviceState();

	         initViews(fragmentView);
	         return fragmentView;
	}
		    
	public void refreshBrightness(RGBWDeviceStateInfo deviceState) {
		// Masks to 0–255 and scales to percent: a stored 127 gives 0.498, labelled 50% but set on
		// the bar as 49 because the cast truncates.
		float value = (float)(deviceState.getBrightness() & 0xFF) / 255.0f;

		brightnessText.setText(getString(R.string.str_Brightness) + ":" + Math.round(value * 100)+"%");
		brightnessBar.setProgress((int)(value * 100));
	}
}
