/*
 * Drives a group of warm/cool white lights from one color wheel, a brightness slider and two
 * preset buttons. Each control updates the shared warmRatio and coolRatio fields and multiplies
 * them by the slider's 0..1 brightness. It shows the products as percentages and sends them as
 * 0..255 levels to every device in deviceIds. Device IDs and type come from the fragment arguments
 * read in onCreateView, which must run initViews before the first label update because the label
 * views are looked up there.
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
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVBrightnessWheel;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;

public class CctAllFragment extends Fragment {
    HSVBrightnessWheel colorWheel;
    BorderTextView warmPreview, coolPreview;
    TextView lightValue, warmValue, coolValue;
    ImageButton blackButton, warmButton;
    SeekBar brightnessBar;

    /**
     * Filled from the DeviceUniIDs argument; when the fragment has no arguments this stays null
     * and deviceType stays 0.
     */
    String[] deviceIds;
    /**
     * Selects the command format in sendColor.
     */
    int deviceType;

    /**
     * Both channels start full, as the labels show, until the wheel or a button sets them.
     */
    float warmRatio = 1f;
    float coolRatio = 1f;

    /**
     * Each label shows channel ratio times brightness, rounded to a whole percent: a warm ratio of
     * 0.5 at brightness 0.8 reads 40%.
     */
    private void updateLabels(float warmRatio, float coolRatio, float brightnessRatio) {
        warmValue.setText(Math.round(warmRatio * brightnessRatio * 100) + "%");
        coolValue.setText(Math.round(coolRatio * brightnessRatio * 100) + "%");
    }

    /**
     * Levels are the same products as the labels, scaled to 0..255 and rounded, e.g. 0.5 × 0.8 ×
     * 255 = 102. Types 2 and 18 use the paired warm/cool command. Type 245 uses the bulb color
     * command with its first three values at zero and 0x0f as the last argument. Any other type
     * returns before anything is sent, including the 0 left when no arguments were given.
     */
    private void sendColor(float warmRatio, float coolRatio, float brightnessRatio) {
        float warmLevel = warmRatio * brightnessRatio;
        float coolLevel = coolRatio * brightnessRatio;
        byte command[] = null;
        if (deviceType == 2 || deviceType == 18) {
            command = LedCommandCodec.buildPairCommand(Math.round(warmLevel * 255), Math.round(coolLevel * 255));
        } else if (deviceType == 245) {
            command = BulbCommands.buildColorCommand(0, 0, 0, Math.round(warmLevel * 255), Math.round(coolLevel * 255), (byte) 0x0f);
        } else {
            return;
        }
        // The same command bytes go to every ID in deviceIds.
        ConnectionManager.getInstance().sendToAll(deviceIds, command);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_cct_all, null);

        if (getArguments() != null) {
            ArrayList<String> ids = getArguments().getStringArrayList("DeviceUniIDs");
            // toArray fills the sized array and returns it, so an empty list gives a zero-length
            // deviceIds.
            deviceIds = new String[ids.size()];
            deviceIds = ids.toArray(deviceIds);
            deviceType = getArguments().getInt("DeviceType");
        }

        // initViews must come first, because updateLabels writes to label views that it looks up.
        initViews(view);

        // Shows 100% on both channels, matching the initial ratios of 1 before any control is
        // touched.
        updateLabels(1f, 1f, 1f);

        return view;
    }

    private void initViews(View view) {
        colorWheel = (HSVBrightnessWheel) view.findViewById(R.id.fragment_cct_all_hSVCoolColor);
        warmPreview = (BorderTextView) view.findViewById(R.id.fragment_cct_all_tvWarmPrivew);
        coolPreview = (BorderTextView) view.findViewById(R.id.fragment_cct_all_tvCoolPrivew);
        lightValue = (TextView) view.findViewById(R.id.fragment_cct_all_tvLightValue);
        warmValue = (TextView) view.findViewById(R.id.fragment_cct_all_tvWarmValue);
        coolValue = (TextView) view.findViewById(R.id.fragment_cct_all_tvCoolValue);
        brightnessBar = (SeekBar) view.findViewById(R.id.fragment_cct_all_seekBar);
        blackButton = (ImageButton) view.findViewById(R.id.fragment_cct_all_imgbtnBlack);
        warmButton = (ImageButton) view.findViewById(R.id.fragment_cct_all_imgbtnWarm);

        colorWheel.setListener(new HSVBrightnessWheel.AngleListener() {
            @Override
            public void onAngleChanged(int angle) {
                // Angles past 180 mirror back so the ratio runs 0..1..0 around the wheel
                float ratio = angle > 180 ? 180 - (angle - 180) : angle;
                // Dividing by 180 gives 0 at angle 0 (all warm), 0.5 at 90 or 270 (even mix) and 1
                // at 180 (all cool).
                ratio = ratio / 180f;
                warmRatio = 1.0f - ratio;
                coolRatio = ratio;
                // Brightness is the slider progress over 100, so progress 80 gives 0.8; turning
                // the wheel never moves the slider.
                float brightnessRatio = (float) brightnessBar.getProgress() / 100f;
                updateLabels(warmRatio, coolRatio, brightnessRatio);
                sendColor(warmRatio, coolRatio, brightnessRatio);
            }
        });

        blackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets both channels to zero with a local brightness of 0 and leaves the slider
                // where it is. The ratios stay zero, so later slider moves keep sending zero
                // levels until the wheel or the other button sets a mix.
                warmRatio =0f;
                coolRatio =0f;
                float brightnessRatio = 0f;
                colorWheel.setAngle(0);
                updateLabels(warmRatio, coolRatio, brightnessRatio);
                sendColor(warmRatio, coolRatio, brightnessRatio);
            }
        });

        warmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets both channels full at a local brightness of 1, so both are sent as 255
                // whatever the slider shows; the slider itself is not moved.
                warmRatio =1f;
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
                // Only user drags send and relabel, so a programmatic setProgress, which reports
                // fromUser false, changes nothing here.
                if (fromUser) {
                    sendColor(warmRatio, coolRatio, brightnessRatio);
                    lightValue.setText(String.valueOf(brightnessBar.getProgress()));
                    updateLabels(warmRatio, coolRatio, brightnessRatio);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the final position is sent and shown again, even if the last drag
                // step already sent it.
                float brightnessRatio = (float) brightnessBar.getProgress() / 100f;
                sendColor(warmRatio, coolRatio, brightnessRatio);
                lightValue.setText(String.valueOf(brightnessBar.getProgress()));
                updateLabels(warmRatio, coolRatio, brightnessRatio);
            }
        });
    }
}
