/*
 * Lists the custom modes held in local storage and routes each row action to edit, delete, send or
 * upload. Add and edit open CustomEditModeActivity with this fragment's arguments, either without
 * or with "modeUniID". The list is rebuilt in onStart, so changes saved in the editor appear on
 * return. Send encodes up to sixteen colors with a scaled speed for the devices. Upload
 * hex-encodes a different frame, obtains an id from ColorIdService on a background task, and
 * offers a plain-text share.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Data.CustomModeData;
import com.Welrerio.LEDBluetoothV2.Data.EffectDataLoader;
import com.Welrerio.LEDBluetoothV2.Data.ModeColor;
import com.Welrerio.LEDBluetoothV2.adapter.CustomModeAdapter;
import com.Welrerio.LEDBluetoothV2.api.ColorIdService;
import com.Welrerio.LEDBluetoothV2.api.ServiceResult;
import com.aurora.LEDBlue.R;

import smb.bytes.ByteConvert;

import java.util.ArrayList;

public class CustomModeListFragment extends LEDControlBaseFragment {
	CustomModeListFragment self = this;
	String[] deviceUniIds;
	int deviceType = 0;
	ArrayList<CustomModeData> modes;
	CustomModeAdapter modeAdapter;
	ListView modeListView;
	Button addButton;
	TextView emptyText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// 从activity传过来的Bundle
		Bundle bundle = getArguments();
		if (bundle != null) {
			ArrayList<String> deviceIDs = bundle.getStringArrayList("DeviceUniIDs");
			deviceUniIds = new String[deviceIDs.size()];
			deviceUniIds = deviceIDs.toArray(deviceUniIds);
			deviceType = bundle.getInt("DeviceType");
		}
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_custom_modelist, null);

		// 绑定views
		BindViews(view);
		return view;
	}

	/* 加载数据 */
	private void loadModes() {
		// Each call reloads from storage and builds a new adapter, so the list reflects the latest
		// saved state.
		modes = EffectDataLoader
				.loadCustomModes(getActivity());
		modeAdapter = new CustomModeAdapter(getActivity(), deviceType);
		modeAdapter
				.setOnModeActionListener(new CustomModeAdapter.OnModeActionListener() {
					@Override
					public void onEdit(CustomModeData mode) {
						editMode(mode);
					}

					@Override
					public void onDelete(CustomModeData mode) {
						deleteMode(mode);
					}

					@Override
					public void onSend(CustomModeData mode) {
						sendMode(mode);
					}

					@Override
					public void onUpload(CustomModeData mode) {
						uploadMode(mode);
					}
				});
		modeAdapter.setModes(modes);
		modeListView.setAdapter(modeAdapter);
	}

	/* 增加自定义模式 */
	private void addMode() {
		Intent intent = new Intent(getActivity(), CustomEditModeActivity.class);
		Bundle args = getArguments();
		// getArguments() returns the fragment's own arguments bundle, so removing or putting "modeUniID" also
		// changes that bundle for later calls.
		args.remove("modeUniID");
		// The extras carry the device ids and type from the fragment's arguments, so the editor
		// targets the same devices.
		intent.putExtras(args);
		startActivity(intent);
	}

	/* 修改自定义模式 */
	private void editMode(CustomModeData data) {
		Intent intent = new Intent(getActivity(), CustomEditModeActivity.class);
		Bundle args = getArguments();
		// This key leaves the shared arguments bundle, which is why addMode removes it again
		// before opening the editor.
		args.putString("modeUniID", data.getId());
		intent.putExtras(args);
		startActivity(intent);
	}

	/* 删除自定义模式 */
	private void deleteMode(CustomModeData data) {
		// The mode is deleted from storage first, then dropped from the in-memory list, and the
		// adapter is notified so the row disappears.
		EffectDataLoader.deleteCustomMode(getActivity(), data.getId());
		modes.remove(data);
		modeAdapter.notifyDataSetChanged();
	}

	/* 发送模式 */
	private void sendMode(CustomModeData data) {
		int[] colors = new int[16];
		// Color slots are numbered from 1, and a slot with no color stays 0 in the array.
		for (int i = 0; i < colors.length; i++) {
			ModeColor color = data.getColor(i + 1);
			if (color != null) {
				colors[i] = color.getColor();
			}
		}
		int speed = data.getSpeed();
		// 转换对应的模式
		byte[] frame = LedCommandCodec.buildColorFrame(colors,
				Math.round(speed / 100.0f * 30.0f), data.getModeType());
		ConnectionManager.getInstance().sendDataSplit(deviceUniIds, frame);
	}

	/* 上传模式 */
	private void uploadMode(CustomModeData data) {
		int[] colors = new int[16];
		for (int i = 0; i < colors.length; i++) {
			ModeColor color = data.getColor(i + 1);
			if (color != null) {
				colors[i] = color.getColor();
			}
		}
		int speed = data.getSpeed();
		int brightness = data.getBrightness();
		// 转换对应的模式
		byte[] frame = LedCommandCodec.buildColorFrameAlt(colors, speed, brightness);
		importSharedMode(ByteConvert.bytesToHex(frame), data.getName());
	}

	@Override
	public void onStart() {
		// Reloading here, before the base onStart, refreshes the list each time the fragment
		// becomes visible.
		loadModes();
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/* 绑定Views */
	private void BindViews(View parent) {
		modeListView = (ListView) parent
				.findViewById(R.id.fragment_custom_modelist_lstView);
		addButton = (Button) parent
				.findViewById(R.id.fragment_custom_modelist_btnAdd);
		emptyText = (TextView) parent
				.findViewById(R.id.fragment_custom_modelist_tvempty);
		// The empty text is shown automatically whenever the adapter has no rows.
		modeListView.setEmptyView(emptyText);
		// 设定ListView的事件监听
		modeListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// 获得点击的项
						CustomModeData currentMode = modeAdapter
								.getModeAt(position);
						editMode(currentMode);
					}
				});
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addMode();
			}
		});
	}

	public void importSharedMode(final String hex, final String name) {
		// The progress indicator is dismissed in onPostExecute whether the request succeeds or
		// fails.
		getBaseActivity().showProgress(
				(String) self.getActivity().getText(R.string.txt_Loading));
		new AsyncTask<Void, Void, ServiceResult<String>>() {
			@Override
			protected ServiceResult<String> doInBackground(Void... params) {
				try {
					return ColorIdService.generateColorId(hex, name);
				} catch (Exception ex) {
					// Any exception becomes a result holding its message, so onPostExecute always
					// receives a non-null result to inspect.
					return new ServiceResult<>(ex.getLocalizedMessage());
				}
			}

			@Override
			protected void onPostExecute(ServiceResult<String> result) {
				getBaseActivity().dismissProgress();
				// A code of 0 is treated as success: the returned id is put into the share text,
				// and any other code shows the network message dialog.
				if (result.getCode() == 0) {
					// 获取id
					String id = result.getData();
					Intent intent = createShareIntent("Http://faqs.example/webble/a/"
							+ id
							+ " Click here to import this custom mode to your app.");
					startActivity(intent);
				} else {
					getBaseActivity().showMessageDialog(
							(String) self.getActivity().getText(R.string.str_share_notNetWork_note),
							(String) self.getActivity().getText(R.string.str_share_notNetWork));
					AppLog.log("SetSelectedRemote error");
				}
			}
		}.execute();
	}

	/**
	 * An ACTION_SEND plain-text intent, started directly so the system lets the user pick a target
	 * app.
	 */
	private Intent createShareIntent(String text) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share from app");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		return shareIntent;
	}
}
