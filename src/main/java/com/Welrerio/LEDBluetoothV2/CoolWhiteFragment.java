/*
 * Drives a single white brightness level from a rotary wheel and two preset buttons. The wheel
 * angle is folded at 180 degrees into a brightness from 0 to 1. updateBrightnessDisplay shows that
 * value as a scaled white swatch and a percentage. sendBrightness encodes it as a 0 to 255 level
 * in the command format that matches the device type.
 */
package com.Welrerio.LEDBluetoothV2;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BulbCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVBrightnessWheel;
import com.aurora.LEDBlue.R;

import smb.android.color.ColorUtils;

import java.util.ArrayList;

public class CoolWhiteFragment extends Fragment {
	String[] deviceUniIds;
	int deviceType = 0;
	HSVBrightnessWheel hsvWheel;
	BorderTextView colorPreview;
	TextView lightValueText;
	ImageButton blackButton;
	ImageButton warmButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_coolwhite, null);
		// 从activity传过来的Bundle
		Bundle bundle = getArguments();
		if (bundle != null) {
			ArrayList<String> deviceIDs = bundle
					.getStringArrayList("DeviceUniIDs");
			deviceUniIds = new String[deviceIDs.size()];
			deviceUniIds = deviceIDs.toArray(deviceUniIds);
			deviceType = bundle
					.getInt("DeviceType");
		}
		bindViews(view);
		// 默认不亮
		float brightness = 0;
		// The initial zero brightness only updates the display, and no command is sent when the
		// view is created.
		updateBrightnessDisplay(brightness);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void updateBrightnessDisplay(float brightness) {
		int color = ColorUtils.withBrightness(Color.WHITE, brightness);
		colorPreview.setBackgroundColor(color);
		// The percentage is truncated, so 0.999 shows as 99%.
		lightValueText.setText(String.valueOf((int) (brightness * 100)) + "%");
	}

	private void sendBrightness(float brightness) {
		// The level is truncated, so a brightness of 0.5 gives 127 and 1 gives 255.
		int level = (int) (255 * brightness);
		byte[] command = null;
		// Each listed group of device types gets its own command layout. Type 245 puts the level
		// in the fifth field with flag 15, and any other type returns without sending.
		if (deviceType == 2
				|| deviceType == 18
				|| deviceType == 34
				|| deviceType == 50) {
			command = LedCommandCodec.buildPairCommand(0, level);
		} else if (deviceType == 1
				|| deviceType == 17
				|| deviceType == 33) {
			command = LedCommandCodec.buildSingleParamCommand(level);
		} else if(deviceType == 245)
			command = BulbCommands.buildColorCommand(
					0, 0, 0, 0, level, (byte)15);
		else
			return;
		ConnectionManager.getInstance().sendToAll(deviceUniIds, command);
	}

	/* 绑定Views */
	private void bindViews(View parent) {
		hsvWheel = (HSVBrightnessWheel) parent
				.findViewById(R.id.fragment_coolwhite_hSVCoolColor);
		colorPreview = (BorderTextView) parent
				.findViewById(R.id.fragment_coolwhite_tvColorPrivew);
		lightValueText = (TextView) parent
				.findViewById(R.id.fragment_coolwhite_tvLightValue);
		blackButton = (ImageButton) parent
				.findViewById(R.id.fragment_coolwhite_imgbtnBlack);
		warmButton = (ImageButton) parent
				.findViewById(R.id.fragment_coolwhite_imgbtnWarm);
		hsvWheel.setListener(new HSVBrightnessWheel.AngleListener() {
			@Override
			public void onAngleChanged(int angle) {
				// Angles past 180 mirror back, so 270 becomes 90 and gives a brightness of 0.5,
				// and 360 gives 0.
				if (angle > 180) {
					angle = 180 - (angle - 180);
				}
				float brightness = angle / 180.0F;
				sendBrightness(brightness);
				updateBrightnessDisplay(brightness);
			}
		});
		blackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The black button moves the wheel to 0 and the warm button moves it to 180, so
				// the wheel matches the sent level of 0 or 1.
				hsvWheel.setAngle(0);
				float brightness = 0;
				updateBrightnessDisplay(brightness);
				sendBrightness(brightness);
			}
		});
		warmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hsvWheel.setAngle(180);
				float brightness = 1;
				updateBrightnessDisplay(brightness);
				sendBrightness(brightness);
			}
		});
	}
}
