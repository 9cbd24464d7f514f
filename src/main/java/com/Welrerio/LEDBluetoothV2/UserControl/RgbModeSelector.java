/*
 * RGB picker made of an HSV color wheel and a brightness slider. The wheel listener stores the raw
 * picked color in color. Each pick or brightness change scales that raw color by progress/100
 * through ColorUtils.withBrightness and sends the result to the RGB readout and the preview
 * swatch. getColor applies the same scaling, so the stored color stays unscaled and brightness can
 * be changed again without losing the original.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheel;
import com.Welrerio.LEDBluetoothV2.View.RGBView;
import com.aurora.LEDBlue.R;
import smb.android.color.ColorUtils;

public class RgbModeSelector extends smb.android.controls.BaseControl{
    public RgbModeSelector(Context context, int mode) {
        super(context);
        setContentLayout(R.layout.uc_mode_seletor_rgb);
        this.modeType = mode;

        bindViews();
    }

    public int getColor(){
        // A progress of 50 gives a brightness of 0.5 for the scaling below.
        float light = ((float) lightSeekBar.getProgress()) / 100f;
        return ColorUtils.withBrightness(color,light);
    }

    /**
     * The unscaled wheel color. It stays 0 until the first pick.
     */
    int color = 0;

    private void onChannelChanged(final int color){}

    /**
     * Splits the color into its red, green and blue channels, each 0 to 255, for the readout, and
     * paints the full color on the preview.
     */
    private void applyColor(final Integer color){
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        rgbView.setRgb(red, green, blue);
        colorPreview.setBackgroundColor(color);
    }

    private void bindViews() {
        colorWheel = (HSVColorWheel) getContentView().findViewById(R.id.uc_mode_seletor_rgb_hSVColorWheel1);
        rgbView = (RGBView)getContentView().findViewById(R.id.uc_mode_seletor_rgb_rGBView1);
        colorPreview  = (BorderTextView) getContentView().findViewById(R.id.uc_mode_seletor_rgb_tvColorPrivew);
        lightSeekBar = (SeekBar) getContentView().findViewById(R.id.uc_mode_seletor_rgb_seekBarLight);
        lightValueText = (TextView) getContentView().findViewById(R.id.uc_mode_seletor_rgb_tvLightValue);
        lightSeekBar.setOnSeekBarChangeListener(lightChangeListener);

        colorWheel.setListener(new HSVColorWheel.ColorListener() {
            @Override
            public void onColorSelected(Integer color) {
                float light = ((float) lightSeekBar.getProgress()) / 100f;
                // The raw color is stored before scaling, so later brightness changes start from
                // the original and not from an already darkened value.
                RgbModeSelector.this.color=color;
                int scaledColor=ColorUtils.withBrightness(color,light);
                applyColor(scaledColor);
                onChannelChanged(scaledColor);
            }
        });
    }

    /**
     * While dragging, only changes made by the user refresh the label and preview. Release
     * refreshes them again from the final progress, so a setProgress from code refreshes nothing.
     */
    SeekBar.OnSeekBarChangeListener lightChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            float light = ((float) seekBar.getProgress()) / 100f;
            int scaledColor=ColorUtils.withBrightness(color, light);
            lightValueText.setText(String.valueOf(seekBar.getProgress()));
            applyColor(scaledColor);
            onChannelChanged(scaledColor);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser){
                int scaledColor=ColorUtils.withBrightness(color,((float)progress)/100f);
                lightValueText.setText(String.valueOf(progress));
                applyColor(scaledColor);
                onChannelChanged(scaledColor);
            }
        }
    };

    HSVColorWheel colorWheel;
    RGBView rgbView;
    BorderTextView colorPreview;
    SeekBar lightSeekBar;
    TextView lightValueText;

    int modeType;
}
