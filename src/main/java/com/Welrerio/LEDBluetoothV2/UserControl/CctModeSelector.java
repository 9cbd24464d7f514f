/*
 * Splits LED output between a warm channel and a cool channel with two sliders, and keeps their
 * percentages from adding up to more than 100. The constructor fills the layout, binds the views,
 * sets both sliders from the fractions it is given and shows them as percentage labels. When
 * either slider moves, its listener lowers the other slider if needed and then refreshes both
 * labels. getWarm and getCool read the slider positions back as fractions.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aurora.LEDBlue.R;

public class CctModeSelector extends smb.android.controls.BaseControl {
    /**
     * warm and cool are fractions that are scaled by 100 and truncated, so 0.456 becomes 45.
     * Because setProgress from code reports fromUser as false, these starting values are not
     * clamped, and a pair that sums past 1 stays that way until the user moves a slider.
     */
    public CctModeSelector(Context context , int mode ,float warm,float cool) {
        super(context);
        setContentLayout(R.layout.uc_mode_seletor_cct);
        this.mode = mode;
        // bindViews has to run before the setProgress calls below, because the slider and label
        // fields are null until it assigns them.
        bindViews();
        warmSeekBar.setProgress((int)(warm*100));
        coolSeekBar.setProgress((int)(cool*100));
        warmValueText.setText(String.valueOf(warmSeekBar.getProgress()) +"%");
        coolValueText.setText(String.valueOf(coolSeekBar.getProgress()) +"%");
    }

    private void bindViews() {
        warmSeekBar = (SeekBar) getContentView().findViewById(R.id.uc_mode_seletor_cct_seekBarWarm);
        coolSeekBar  = (SeekBar) getContentView().findViewById(R.id.uc_mode_seletor_cct_seekBarCool);
        warmValueText = (TextView) getContentView().findViewById(R.id.uc_mode_seletor_cct_tvLightWarm);
        coolValueText = (TextView) getContentView().findViewById(R.id.uc_mode_seletor_cct_tvLightCool);

        // The warm slider clamps the cool slider both while it is being dragged by the user and
        // again when the touch is released.
        warmSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                clampCool();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) clampCool();
            }
        });

        coolSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                clampWarm();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) clampWarm();
            }
        });
    }

    /**
     * Keeps warm as it is and cuts cool down to what is left. For example, warm 75 and cool 50 sum
     * to 1.25, so cool becomes (1 - 0.75) * 100 = 25.
     */
    private void clampCool() {
        float warm = ((float) warmSeekBar.getProgress()) / 100f;
        float cool = ((float) coolSeekBar.getProgress()) / 100f;

        if (warm + cool > 1f) {
            // Setting progress from code fires the cool listener with fromUser false, so clampWarm
            // is not called again in a loop.
            coolSeekBar.setProgress((int) ((1f - warm) * 100f));
        }

        // Both labels are refreshed on every call, not only after a clamp, so they follow the
        // drag.
        warmValueText.setText(String.valueOf(warmSeekBar.getProgress()) +"%");
        coolValueText.setText(String.valueOf(coolSeekBar.getProgress()) +"%");
    }

    /**
     * The mirror of clampCool: cool stays as it is and warm is cut down. For example, cool 75 and
     * warm 50 gives warm 25.
     */
    private void clampWarm() {
        float warm = ((float) warmSeekBar.getProgress()) / 100f;
        float cool = ((float) coolSeekBar.getProgress()) / 100f;

        if (warm + cool > 1f) {
            warmSeekBar.setProgress((int) ((1f - cool) * 100f));
        }

        warmValueText.setText(String.valueOf(warmSeekBar.getProgress()) +"%");
        coolValueText.setText(String.valueOf(coolSeekBar.getProgress()) +"%");
    }

    /**
     * Returns the slider progress divided by 100, so a progress of 30 reads as 0.3.
     */
    public float getWarm(){
        return ((float)warmSeekBar.getProgress())/100f;
    }

    public float getCool(){
        return ((float)coolSeekBar.getProgress())/100f;
    }

    int mode;

    SeekBar warmSeekBar;
    SeekBar coolSeekBar;
    TextView warmValueText;
    TextView coolValueText;
}
