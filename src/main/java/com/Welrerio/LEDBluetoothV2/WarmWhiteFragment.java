/*
 * Controls warm-white brightness from a wheel and two preset buttons, sending a command whose
 * format depends on the device type for each change. It keeps no brightness field and no queued
 * sender: each wheel move or button press computes a 0–1 value, redraws the preview and sends
 * directly through ConnectionManager. onCreateView reads the device ids and type from the
 * arguments, binds the views, and then shows the activity's stored state or 0.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVBrightnessWheel;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;

public class WarmWhiteFragment extends Fragment {
    private RGBWDeviceStateInfo deviceState;

    /**
    * 刷新颜色预览和亮度百分比文本
    */
    private void updatePreview(float value) {
        // Zero is displayed as 0.01, so the text reads 1% rather than 0%. The percentage is
        // truncated, e.g. 0.555 shows 55%.
        if (value == 0) {
            value = 0.01f;
        }
        int color = smb.android.color.ColorUtils.withBrightness(0xffffff00, value);
        colorPreview.setBackgroundColor(color);
                        lightValueText.setText(String.valueOf((int) (value * 100)) + "%");
    }

    // 按设备类型选择命令格式并发送亮度
    private void applyBrightness(float level) {
        byte[] command;

        // Brightness is scaled to 0..255 by truncation (1.0 gives 255, 0.5 gives 127) with no
        // lower bound, so 0 is sent as 0. The first matching type branch sends and returns, and a
        // type in no branch, such as 84, sends nothing.
        if (deviceType == 4) {

            command = LedCommandCodec.buildChecksummedCommand(0, 0, 0, (int) (255 * level));
            ConnectionManager.getInstance().sendToAll(deviceUniIds, command);
            return;
        }

        boolean isMBBridge = deviceType == 2
                || deviceType == 18
                || deviceType == 34
                || deviceType == 50;

        if (isMBBridge) {

            command = LedCommandCodec.buildPairCommand((int) (255 * level), 0);
            ConnectionManager.getInstance().sendToAll(deviceUniIds, command);
            return;
        }

        if (deviceType == 68) {

            command = LedCommandCodec.buildTailedCommand(0, 0, 0, (int) (255 * level), (byte) 0x0F);
            ConnectionManager.getInstance().sendToAll(deviceUniIds, command);
            return;
        }

        boolean isSimpleDevice = deviceType == 20
                || deviceType == 21
                || deviceType == 52
                || deviceType == 36
                || deviceType == 22;

        if (isSimpleDevice) {

            command = LedCommandCodec.buildModeCommand((int) (255 * level));
            ConnectionManager.getInstance().sendToAll(deviceUniIds, command);

            // Only the simple-device branch writes the value back into the activity's device
            // state.
            if (deviceState != null) {
                deviceState.setWarmWhite((int) (255 * level));
                activity.setDeviceState(deviceState);
            }
        }
    }

    /**
     * 根据设备状态刷新界面
     */
    public void refreshState(RGBWDeviceStateInfo state) {
        // Uses the low 8 bits, so 255 gives 1.0 and 256 gives 0; 128 gives about 0.502, shown as
        // 50% with a wheel angle of 90. Nothing is sent to the devices here.
        int warmWhite = state.getWarmWhite();
        float brightness = (warmWhite & 0xFF) / 255f;
        int angle;
        //更新文本控件、色盘
        updatePreview(brightness);
                        angle = Math.round(brightness * 180);

        hsvWheel.setAngle(angle);
    }

    HSVBrightnessWheel hsvWheel;
    BorderTextView colorPreview;
    TextView lightValueText;
    ImageButton blackButton;
    ImageButton warmButton;

    private void bindViews(View rootView) {

        hsvWheel = rootView.findViewById(R.id.fragment_warmwhite_hSVCoolColor);
        colorPreview = rootView.findViewById(R.id.fragment_warmwhite_tvColorPrivew);
        lightValueText = rootView.findViewById(R.id.fragment_warmwhite_tvLightValue);
        blackButton = rootView.findViewById(R.id.fragment_warmwhite_imgbtnBlack);
        warmButton = rootView.findViewById(R.id.fragment_warmwhite_imgbtnWarm);

        hsvWheel.setListener(new HSVBrightnessWheel.AngleListener() {
            @Override
            public void onAngleChanged(int angle) {

                float brightness;

                // Angles above 180 mirror back, so 270 becomes 90 and gives brightness 0.5.
                if (angle > 180) {
                    angle = 180 - (angle - 180);
                }

                brightness = (float) angle / 180f;

                applyBrightness(brightness);
                updatePreview(brightness);
            }
        });

        blackButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {

                hsvWheel.setAngle(0);

                // Reset visual state
                float offBrightness = 0f;
                // Devices receive 0, while the preview shows 1% because updatePreview raises 0 for
                // display only.
                updatePreview(offBrightness);
                applyBrightness(offBrightness);
            }
        });

        warmButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // 180 degrees = max brightness
                hsvWheel.setAngle(180);

                // Update visual state: light on, full brightness
                float fullBrightness = 1f;
                updatePreview(fullBrightness);
                applyBrightness(fullBrightness);
            }
        });
    }

    //region 穿梭界面 传递过来的外部参数
    int deviceType;
    String[] deviceUniIds;
    private LEDControlTabFragmentActivityBase activity;
    //endregion


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result;
        result = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_warmwhite, null);
        if (getArguments() != null) {
            //从穿梭的Activity拿参数
            ArrayList<String> idList = getArguments().getStringArrayList("DeviceUniIDs");
            deviceUniIds = new String[idList.size()];
            deviceUniIds = idList.toArray(deviceUniIds);
            deviceType = getArguments().getInt("DeviceType");
        }
        // The host activity must be a LEDControlTabFragmentActivityBase, and its state an
        // RGBWDeviceStateInfo or null, for these casts to succeed.
        activity= (LEDControlTabFragmentActivityBase) getActivity();
        deviceState = (RGBWDeviceStateInfo) activity.getDeviceState();
        bindViews(result);
        if (deviceState != null) {
            refreshState(deviceState);
        } else {
            // With no stored state, the preview shows 1% because updatePreview raises 0, and
            // nothing is sent.
            updatePreview(0f);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
