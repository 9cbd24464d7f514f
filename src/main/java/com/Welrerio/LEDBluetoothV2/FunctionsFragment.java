/*
 * Presents the effect modes for the device type on a wheel and sends the chosen mode id with a
 * speed taken from the seek bar. Scrolling the wheel, the previous and next buttons, and releasing
 * the seek bar each resend the current mode. The seek bar's 0 to 100 progress becomes a 0 to 1
 * fraction and then a 0 to 30 speed in sendModelWithSpeed.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.Data.EffectDataLoader;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.View.Wheel.OnWheelScrollListener;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelView;
import com.Welrerio.LEDBluetoothV2.adapter.EffectWheelAdapter;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;

public class FunctionsFragment extends Fragment {
	String[] deviceUniIds;
	int deviceType = 0;
	ArrayList<MenuItem> models;
	WheelView modeWheel;
	TextView modelNameText;
	TextView speedValueText;
	SeekBar speedSeekBar;
	ImageButton prevButton;
	ImageButton nextButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_functions, null);
		// 从activity传过来的Bundle
		Bundle bundle = getArguments();
		if (bundle != null) {
			ArrayList<String> deviceIDs = bundle.getStringArrayList("DeviceUniIDs");
			deviceUniIds = new String[deviceIDs.size()];
			deviceUniIds = deviceIDs.toArray(deviceUniIds);
			deviceType = bundle.getInt("DeviceType");
		}
		bindViews(view);
		loadModels();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void sendModelWithSpeed(int modelIndex, float progress) {
		// Progress 0.5 gives a speed of 15, and 1 gives 30.
		int speed = Math.round(progress * 30);
		byte[] command = LedCommandCodec.buildInvertedPairCommand(models.get(modelIndex).id,
				speed);
		ConnectionManager.getInstance().sendToAll(deviceUniIds, command);
	}

	private void loadModels() {
		// 获取当前设备的模式
		if (deviceType == 35) {
			models = EffectDataLoader
					.getEnglishModes(getActivity());
		} else if (deviceType == 227) {
			models = EffectDataLoader
					.getLegacyModes(getActivity());
		} else {
			models = EffectDataLoader
					.getStandardModes(getActivity());
		}
		modeWheel.setVisibleItems(7);
		EffectWheelAdapter modeAdapter = new EffectWheelAdapter(getActivity(), models);
		modeAdapter.setTextSize(16);
		modeWheel.setViewAdapter(modeAdapter);
	}

	private int getSpeedProgress() {
		return speedSeekBar.getProgress();
	}

	private SeekBar.OnSeekBarChangeListener speedChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// While dragging only the label changes, and a command is sent once, on release.
			speedValueText.setText(String.valueOf(getSpeedProgress()));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			float progress = getSpeedProgress() / 100.0F;
			speedValueText.setText(String.valueOf(getSpeedProgress()));
			sendModelWithSpeed(modeWheel.getCurrentItem(), progress);
		}
	};

	/* 绑定Views */
	private void bindViews(View parent) {
		modeWheel = (WheelView) parent
				.findViewById(R.id.fragment_functions_pickWheelView1);
		prevButton = (ImageButton) parent
				.findViewById(R.id.fragment_functions_btnPrev);
		nextButton = (ImageButton) parent
				.findViewById(R.id.fragment_functions_btnNext);
		modelNameText = (TextView) parent
				.findViewById(R.id.fragment_functions_tvModelName);
		speedValueText = (TextView) parent
				.findViewById(R.id.fragment_functions_tvSpeedValue);
		speedSeekBar = (SeekBar) parent
				.findViewById(R.id.fragment_functions_seekBarSpeed);
		speedSeekBar.setOnSeekBarChangeListener(speedChangeListener);
		// 添加转轮移动的监听事件
		modeWheel.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				int position = modeWheel.getCurrentItem();
				showModel(position);
				float progress = getSpeedProgress() / 100.0F;
				sendModelWithSpeed(position, progress);
			}
		});
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int currentModel = modeWheel.getCurrentItem();
				// From the first item this wraps to the last: with 10 modes, 0 becomes 10 and then
				// 9.
				if (currentModel <= 0) {
					currentModel = models.size();
				}
				currentModel -= 1;
				showModel(currentModel);
				float progress = getSpeedProgress() / 100.0F;
				sendModelWithSpeed(currentModel, progress);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int currentModel = modeWheel.getCurrentItem();
				// From the last item this wraps back to index 0.
				if (currentModel < models.size() - 1) {
					currentModel += 1;
				} else {
					currentModel = 0;
				}
				showModel(currentModel);
				float progress = getSpeedProgress() / 100.0F;
				sendModelWithSpeed(currentModel, progress);
			}
		});
	}

	private void showModel(int position) {
		String name = models.get(position).name;
		modelNameText.setText(name);
		// The wheel animates to the position, so the wheel, the name label and the sent mode stay
		// in step.
		modeWheel.setCurrentItem(position, true);
	}
}
