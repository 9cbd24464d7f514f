/*
 * RGBW picker made of a color wheel, a brightness slider and a warm-white slider, with visibility
 * and interlocks set by a mode code and by wiringStruct.fromPin. The constructor hides the warm
 * slider for some modes and, for mode 84, depending on the pin. The listeners keep the raw color
 * in color and scale it by brightness for the RGB readout and preview. Outside mode 68, and in
 * mode 84 only when fromPin is 2, they make color and warm exclusive: a pick or a brightness
 * change resets warm to 0, and a warm change resets brightness to 0. getColor and getWarm read the
 * result.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheel;
import com.Welrerio.LEDBluetoothV2.View.RGBView;
import com.aurora.LEDBlue.R;
import smb.android.color.ColorUtils;

public class RgbwModeSelector extends smb.android.controls.BaseControl{
    public RgbwModeSelector(Context context, int mode , WiringStruct wiringStruct) {
        super(context);

        setContentLayout(R.layout.uc_mode_seletor_rgbw);
        this.mode = mode;
        this.wiringStruct = wiringStruct;

        // A null wiring is replaced with a new WiringStruct, so the fromPin reads here and in the
        // listeners always have an object to read from.
        if(this.wiringStruct == null){
            this.wiringStruct = new WiringStruct();
        }

        // bindViews assigns the slider and label fields that the visibility changes below need.
        bindViews();

        // these modes have no warm control
        if (this.mode == 19 || this.mode == 227) {
            warmSeekBar.setVisibility(View.GONE);
            warmLabelText.setVisibility(View.GONE);
            warmValueText.setVisibility(View.GONE);
        } else if (this.mode == 84) {
            // if pin1 is selected warm light should be disabled
            if (this.wiringStruct.fromPin == 1) {
                warmSeekBar.setVisibility(View.GONE);
                warmLabelText.setVisibility(View.GONE);
                warmValueText.setVisibility(View.GONE);
                // The hidden slider is set to 0 so getWarm reports 0. Setting it from code does
                // not fire the warm listener's logic, because fromUser is false.
                warmSeekBar.setProgress(0);
            }

            if (this.wiringStruct.fromPin == 2) {
                // With pin 2 the warm slider stays visible but starts at 0.
                warmSeekBar.setProgress(0);
            }
        }
    }

    public int getColor(){
        float light = ((float) lightSeekBar.getProgress()) / 100f;
        return ColorUtils.withBrightness(color,light);
    }

    public float getWarm(){
        // Dividing by the int 100 still gives a float result, so a progress of 35 gives 0.35.
        return ((float)warmSeekBar.getProgress())/100;
    }

    private void applyMix(final int color,final float warm){}

    private void applyColor(final Integer color){
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        rgbView.setRgb(red, green, blue);
        colorPreview.setBackgroundColor(color);
    }

    int color = 0;

    private void bindViews() {

        getContentView().findViewById(R.id.hideWarmLayout).setVisibility(View.VISIBLE);


        colorWheel = (HSVColorWheel) getContentView().findViewById(R.id.fragment_rgb_both_wheel_hSVColorWheel1);
        rgbView = (RGBView)getContentView().findViewById(R.id.fragment_rgb_both_wheel_rGBView1);
        colorPreview  = (BorderTextView) getContentView().findViewById(R.id.fragment_rgb_both_wheel_tvColorPrivew);
        lightSeekBar = (SeekBar) getContentView().findViewById(R.id.fragment_rgb_both_wheel_seekBarLight);
        lightValueText = (TextView) getContentView().findViewById(R.id.fragment_rgb_both_wheel_tvLightValue);
        warmSeekBar = (SeekBar) getContentView().findViewById(R.id.fragment_rgb_both_wheel_seekBarWarm);
        warmValueText = (TextView) getContentView().findViewById(R.id.fragment_rgb_both_wheel_tvWarmValue);
        warmLabelText = (TextView) getContentView().findViewById(R.id.fragment_rgb_both_wheel_tvWarmLable);

        lightSeekBar.setOnSeekBarChangeListener(lightChangeListener);
        warmSeekBar.setOnSeekBarChangeListener(warmChangeListener);
        colorWheel.setListener(new HSVColorWheel.ColorListener() {
            @Override
            public void onColorSelected(Integer color) {
                // warm is read before any reset below, so applyMix receives the value from before
                // the reset.
                final float warm = ((float) warmSeekBar.getProgress()) / 100f;
                float light = ((float) lightSeekBar.getProgress()) / 100f;
                RgbwModeSelector.this.color=color;
                // a zero brightness is raised to full so the picked color shows
                if (light == 0) {
                    light = 1;
                    // Because this is set from code, the light listener sees fromUser as false and
                    // does nothing, which is why the label is set by hand on the next line.
                    lightSeekBar.setProgress(100);
                    lightValueText.setText(String.valueOf(100));
                }
                AppLog.log("----colorSelected color :" + color);
                int scaledColor=ColorUtils.withBrightness(color,light);
                // This logs the raw color again, not scaledColor.
                AppLog.log("----colorSelected c :" + color);
                applyColor(scaledColor);
                applyMix(scaledColor,warm);
                // The same rule as the sliders: mode 84 zeros warm only on pin 2; other modes zero
                // it unless the mode is 68.
                if(mode == 84 ? wiringStruct.fromPin == 2 : mode != 68){
                    // Warm is reset from code, so the warm listener does not go on to zero
                    // brightness in return. The label is updated by hand.
                    warmSeekBar.setProgress(0);
                    warmValueText.setText("0");
                }
            }
        });
    }

    /**
     * While dragging, the progress argument is used directly. On release, the value is read again
     * from the slider.
     */
    SeekBar.OnSeekBarChangeListener lightChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            final float warm = ((float) warmSeekBar.getProgress()) / 100f;
            float light = ((float) seekBar.getProgress()) / 100f;
            int scaledColor=ColorUtils.withBrightness(color, light);
            lightValueText.setText(String.valueOf(seekBar.getProgress()));
            applyColor(scaledColor);
            applyMix(scaledColor,warm);
            if(mode == 84 ? wiringStruct.fromPin == 2 : mode != 68){
                warmSeekBar.setProgress(0);
                warmValueText.setText("0");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser){
                final float warm = ((float) warmSeekBar.getProgress()) / 100f;
                // progress / 100f gives a float, so a progress of 25 scales the color to 0.25.
                int scaledColor=ColorUtils.withBrightness(color,progress/100f);
                lightValueText.setText(String.valueOf(progress));
                applyColor(scaledColor);
                applyMix(scaledColor,warm);
                if(mode == 84 ? wiringStruct.fromPin == 2 : mode != 68){
                    warmSeekBar.setProgress(0);
                    warmValueText.setText("0");
                }
            }
        }
    };

    /**
     * This mirrors the light listener: a warm change keeps the color preview at the current
     * brightness and, when the same mode and pin rule applies, resets brightness to 0.
     */
    SeekBar.OnSeekBarChangeListener warmChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            final float warm = ((float) warmSeekBar.getProgress()) / 100f;
            float light = ((float) lightSeekBar.getProgress()) / 100f;
            int scaledColor=ColorUtils.withBrightness(color, light);
            warmValueText.setText(String.valueOf(warmSeekBar.getProgress()));
            applyColor(scaledColor);
            applyMix(color,warm);
            if(mode == 84 ? wiringStruct.fromPin == 2 : mode != 68){
                // The preview was already drawn at the old brightness in this call. After this,
                // getColor scales by 0; for example, in mode 19 a brightness of 80 drops to 0 as
                // soon as warm is released.
                lightSeekBar.setProgress(0);
                lightValueText.setText("0");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser){
                final float warm = ((float) warmSeekBar.getProgress()) / 100f;
                float light = ((float) lightSeekBar.getProgress()) / 100f;
                int scaledColor=ColorUtils.withBrightness(color, light);
                warmValueText.setText(String.valueOf(warmSeekBar.getProgress()));
                applyColor(scaledColor);
                applyMix(scaledColor,warm);
                if(mode == 84 ? wiringStruct.fromPin == 2 : mode != 68){
                    lightSeekBar.setProgress(0);
                    lightValueText.setText("0");
                }
            }
        }
    };

    HSVColorWheel colorWheel;
    RGBView rgbView;
    BorderTextView colorPreview;
    SeekBar lightSeekBar;
    TextView lightValueText;
    SeekBar warmSeekBar;
    TextView warmValueText;
    TextView warmLabelText;

    int mode;
    /**
     * Never null after the constructor runs. Its fromPin selects the warm handling in mode 84.
     */
    WiringStruct wiringStruct;
}
