package com.Welrerio.LEDBluetoothV2;

import com.aurora.LEDBlue.R;

/**
 * The attribute arrays that custom views read with obtainStyledAttributes (res/values/attrs.xml).
 */
public class StyleResources {
    /**
     * Each array lists the attributes in the order obtainStyledAttributes returns them.
     */
    public static class StyleableIds {
        public static final int[] GridColor = R.styleable.GridColor;
        public static final int[] HSVBrightnessWheel = R.styleable.HSVBrightnessWheel;
    }
}
