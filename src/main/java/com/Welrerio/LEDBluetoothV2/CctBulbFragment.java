/*
 * Sets the warm/cool mix and brightness of a group of bulbs from a color wheel, a slider and two
 * preset buttons, and can also show a state reported by a device. The controls write the shared
 * warmRatio and coolRatio fields and multiply them by the slider's brightness. They show the
 * products as percentages and send them as 0..255 levels to each ID in deviceIds. applyDeviceState
 * goes the other way, turning reported levels back into ratios, a slider position and a wheel
 * angle; it uses the views, so it must come after onCreateView.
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

import com.Welrerio.LEDBluetoothV2.COMM.BulbCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.Model.ColorTempDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVBrightnessWheel;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;

public class CctBulbFragment extends Fragment {
    HSVBrightnessWheel colorWheel;
    BorderTextView warmPreview, coolPreview;
    TextView lightValue, warmValue, coolValue;
    ImageButton blackButton, warmButton;
    SeekBar brightnessBar;

    String[] deviceIds;
    int deviceType;

    /**
     * Starts all warm, the mix the wheel gives at angle 0, so the first labels read 100% and 0%.
     */
    float warmRatio = 1f;
    float coolRatio = 0f;

    private void updateLabels(float warmRatio, float coolRatio, float brightnessRatio) {
        warmValue.setText(Math.round(warmRatio * brightnessRatio * 100) + "%");
        coolValue.setText(Math.round(coolRatio * brightnessRatio * 100) + "%");
    }

    /**
     * Uses the same scaling as the labels, taken to 0..255: 0.25 × 0.6 × 255 = 38.25 rounds to 38.
     * Types 34 and 50 use the paired warm/cool command, and 245 uses the bulb color command with
     * zero first three values. Any other type returns without sending, including the 0 left when
     * no arguments were given.
     */
    private void sendColor(float warmRatio, float coolRatio, float brightnessRatio) {
        float warmLevel = warmRatio * brightnessRatio;
        float coolLevel = coolRatio * brightnessRatio;
        byte command[] = null;
        if (deviceType == 34 || deviceType == 50) {
            command = LedCommandCodec.buildPairCommand(Math.round(warmLevel * 255), Math.round(coolLevel * 255));
        } else if (deviceType == 245) {
            command = BulbCommands.buildColorCommand(0, 0, 0, Math.round(warmLevel * 255), Math.round(coolLevel * 255), (byte) 0x0f);
        } else {
            return;
        }
        ConnectionManager.getInstance().sendToAll(deviceIds, command);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_cct_bulb, null);

        if (getArguments() != null) {
            // Without arguments deviceIds stays null and deviceType stays 0.
            ArrayList<String> ids = getArguments().getStringArrayList("DeviceUniIDs");
            deviceIds = new String[ids.size()];
            deviceIds = ids.toArray(deviceIds);
            deviceType = getArguments().getInt("DeviceType");
        }

        // Must run before updateLabels, which writes to the label views looked up here.
        initViews(view);

        updateLabels(warmRatio, coolRatio, 1f);

        return view;
    }

    private void initViews(View view) {
        colorWheel = (HSVBrightnessWheel) view.findViewById(R.id.fragment_cct_bulb_hSVCoolColor);
        warmPreview = (BorderTextView) view.findViewById(R.id.fragment_cct_bulb_tvWarmPrivew);
        coolPreview = (BorderTextView) view.findViewById(R.id.fragment_cct_bulb_tvCoolPrivew);
        lightValue = (TextView) view.findViewById(R.id.fragment_cct_bulb_tvLightValue);
        warmValue = (TextView) view.findViewById(R.id.fragment_cct_bulb_tvWarmValue);
        coolValue = (TextView) view.findViewById(R.id.fragment_cct_bulb_tvCoolValue);
        brightnessBar = (SeekBar) view.findViewById(R.id.fragment_cct_bulb_seekBar);
        blackButton = (ImageButton) view.findViewById(R.id.fragment_cct_bulb_imgbtnBlack);
        warmButton = (ImageButton) view.findViewById(R.id.fragment_cct_bulb_imgbtnWarm);

        colorWheel.setListener(new HSVBrightnessWheel.AngleListener() {
            @Override
            public void onAngleChanged(int angle) {
                // Angles past 180 mirror back so the ratio runs 0..1..0 around the wheel
                float ratio = angle > 180 ? 180 - (angle - 180) : angle;
                // Dividing by 180 makes angle 0 all warm, 90 or 270 an even mix and 180 all cool;
                // e.g. angle 45 gives warm 0.75 and cool 0.25.
                ratio = ratio / 180f;
                warmRatio = 1.0f - ratio;
                coolRatio = ratio;
                // Progress over 100, so 60 gives 0.6; the wheel leaves the slider alone.
                float brightnessRatio = (float) brightnessBar.getProgress() / 100f;
                updateLabels(warmRatio, coolRatio, brightnessRatio);
                sendColor(warmRatio, coolRatio, brightnessRatio);
            }
        });

        blackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Full warm at a local brightness of 1, the same mix the wheel gives at angle 0.
                // It is sent at full level whatever the slider shows, and the slider is not moved.
                warmRatio =1f;
                coolRatio =0f;
                float brightnessRatio = 1f;
                colorWheel.setAngle(0);
                updateLabels(warmRatio, coolRatio, brightnessRatio);
                sendColor(warmRatio, coolRatio, brightnessRatio);
            }
        });

        warmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Full cool at brightness 1, the same mix the wheel gives at angle 180.
                warmRatio =0f;
                coolRatio =1f;
                float brightnessRatio = 1f;
                colorWheel.setAngle(180);
                updateLabels(warmRatio, coolRatio, brightnessRatio);
                sendColor(warmRatio, coolRatio, brightnessRatio);
            }
        });

        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                float brightnessRatio = (float) brightnessBar.getProgress() / 100f;
                // The number follows the slider on every change, including setProgress from
                // applyDeviceState. That call reports fromUser false and so sends nothing.
                lightValue.setText(String.valueOf(brightnessBar.getProgress()));
                if (fromUser) {
                    sendColor(warmRatio, coolRatio, brightnessRatio);
                    updateLabels(warmRatio, coolRatio, brightnessRatio);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the final position is sent and shown again, even if a drag step
                // already sent it.
                float brightnessRatio = (float) brightnessBar.getProgress() / 100f;
                sendColor(warmRatio, coolRatio, brightnessRatio);
                lightValue.setText(String.valueOf(brightnessBar.getProgress()));
                updateLabels(warmRatio, coolRatio, brightnessRatio);
            }
        });
    }
    /**
     * Turns reported levels, taken as 0..255, into the shared ratios and the control positions
     * without sending anything. Example: warm 128 and cool 64 give 0.502 and 0.251, sum 0.753, so
     * warmRatio 0.667 and coolRatio 0.333, labels 50% and 25%, slider 75 and wheel angle 60. Both
     * at 255 give an even mix, labels of 50% each and angle 90.
     */
    public void applyDeviceState(ColorTempDeviceStateInfo state) {
        float warm = state.getWarm() / 255.0f;
        float cool = state.getCool() / 255.0f;
        // Both levels at 0 keep the last mix; the brightness is at most full (both at 255 is 1.0).
        float totalBrightness = Math.min(warm + cool, 1f);
        if (warm + cool > 0) {
            warmRatio = warm / (warm + cool);
            coolRatio = cool / (warm + cool);
        }

        updateLabels(warmRatio, coolRatio, totalBrightness);

        // setProgress reaches onProgressChanged with fromUser false, so there it only redraws the
        // number and sends no command.
        brightnessBar.setProgress(Math.round(totalBrightness * 100));
        lightValue.setText(String.valueOf(Math.round(totalBrightness * 100)));

        // Inverse of the wheel mapping over the 0..180 half, so an all-cool state lands at 180 and
        // an all-warm one at 0.
        int angle = Math.round(coolRatio * 180);
        colorWheel.setAngle(angle);
    }
}
