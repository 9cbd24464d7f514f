package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the red, green and blue values of the current colour, e.g. "R:255 G:128 B:0".
 */
public class RGBView extends TextView {

    public RGBView(Context context) {
        super(context);
    }

    public RGBView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRgb(int r, int g, int b) {
        setText("R:" + r + " G:" + g + " B:" + b);
    }
}
