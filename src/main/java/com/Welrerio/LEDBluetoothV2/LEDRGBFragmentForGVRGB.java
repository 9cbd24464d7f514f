/*
 * Shows one colour wheel for a set of LED devices. Each picked colour is sent unscaled to every id
 * in deviceUniIds, encoded by the LedCommandCodec builder that matches deviceType.
 * applyDeviceState can push a colour reported for the device back onto the wheel.
 */
package com.Welrerio.LEDBluetoothV2;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheelCopyForGVRGB;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;

public class LEDRGBFragmentForGVRGB extends Fragment {
    String[] deviceUniIds;
    int deviceType;
    HSVColorWheelCopyForGVRGB colorWheel;
    /**
     * Starts at 0, which bindViews pushes onto the wheel as its first colour, and each pick
     * overwrites it.
     */
    int selectedColor = 0;
    private FrameLayout rootLayout;
    LEDRGBFragmentForGVRGB self = this;

    private void bindViews(View container) {
        rootLayout = container.findViewById(R.id.fragment_rgb_wheel_for_gvrgb_layoutRoot);
        colorWheel = container.findViewById(R.id.fragment_rgb_wheel_for_gvrgb_hSVColorWheel1);
        colorWheel.setListener(new HSVColorWheelCopyForGVRGB.ColorListener() {
            @Override
            public void onColorSelected(Integer color) {
                LEDRGBFragmentForGVRGB.this.selectedColor = color;
                AppLog.log("----colorSelected color :" + color);
                AppLog.log("----colorSelected c :" + color);
                LEDRGBFragmentForGVRGB.this.sendColor(color);
            }
        });
        colorWheel.setColor(selectedColor);
    }

    /**
     * Device types in no list leave data null, so nothing is sent; when sendToAll returns false,
     * the host activity is finished.
     */
    private void sendColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        byte[] data = null;
        if (deviceType == 0x03 || deviceType == 0x13) {
            data = LedCommandCodec.buildTripleCommand(r, g, b);
        } else if (deviceType == 0x14 || deviceType == 0x15 ||
                deviceType == 0x24 || deviceType == 0xF5 || deviceType == 0x23 ||
                deviceType == 0x34 || deviceType == 0x16 || deviceType == 0xE3) {
            data = LedCommandCodec.buildLevelCommand(r, g, b);
        } else if (deviceType == 0x44) {
            data = LedCommandCodec.buildTailedCommand(r, g, b, 0, (byte) 0xF0);
        }
        if (data != null) {
            boolean result = ConnectionManager.getInstance()
                    .sendToAll(deviceUniIds, data);
            if (result == false)
                getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_rgb_wheel_for_gvrgb, null);
        // Without arguments, deviceUniIds stays null and deviceType stays 0, which no encoder
        // branch in sendColor matches.
        if (getArguments() != null) {
            ArrayList<String> dataList = getArguments().getStringArrayList(
                    "DeviceUniIDs");
            deviceUniIds = new String[dataList.size()];
            deviceUniIds = dataList.toArray(deviceUniIds);
            deviceType = getArguments().getInt("DeviceType");
        }

        bindViews(root);

        return root;

    }

    /**
     * Moves the wheel to the state's colour. It does nothing for a null state, and nothing before
     * onCreateView has bound colorWheel.
     */
    public void applyDeviceState(RGBWDeviceStateInfo state) {

            if (state == null) {
                return;
            }

            int color = state.getColor();

            if (colorWheel != null) {
                colorWheel.setColor(color);
            }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
