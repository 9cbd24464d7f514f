/*
 * Color picker for the GV RGB wheel: it fills its layout, binds the wheel and stores each color
 * the wheel reports, so getColor returns the most recent pick without any brightness scaling.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;

import com.Welrerio.LEDBluetoothV2.View.HSVColorWheelCopyForGVRGB;
import com.aurora.LEDBlue.R;

public class RgbGvModeSelector  extends smb.android.controls.BaseControl{

    public RgbGvModeSelector(Context context , int mode) {
        super(context);
        setContentLayout(R.layout.uc_mode_seletor_rgb_gvrgb);
        this.mode = mode;
        bindViews();
    }

    private void bindViews() {
        colorWheel = (HSVColorWheelCopyForGVRGB) getContentView().findViewById(R.id.uc_mode_seletor_rgb_hSVColorWheel1);
        colorWheel.setListener(new HSVColorWheelCopyForGVRGB.ColorListener() {
            @Override
            public void onColorSelected(Integer color) {
                RgbGvModeSelector.this.color=color;
            }
        });
    }

    int mode;
    HSVColorWheelCopyForGVRGB colorWheel;

    /**
     * This is 0, which is transparent black as an ARGB int, until the wheel reports a color.
     */
    int color=0;

    public int getColor(){
        return color;
    }
}
