/*
 * Lists the integers min through max inclusive as wheel rows, each formatted from min plus its
 * index: with min 1, max 12 and format "%02d", the count is 12 and index 4 reads "05".
 */
package com.Welrerio.LEDBluetoothV2.View.Wheel;

import android.content.Context;

/**
 * The numbers from min to max, item 0 being min, each written with the given format.
 */
public class NumericWheelAdapter extends WheelAdapter {
    private final int min;
    private final int max;
    private final String format;

    public NumericWheelAdapter(Context context, int min, int max) {
        this(context, min, max, "%d");
    }

    public NumericWheelAdapter(Context context, int min, int max, String format) {
        super(context);
        this.min = min;
        this.max = max;
        this.format = format;
    }

    @Override
    public int getItemCount() {
        // Both ends count, so min 0 and max 59 give 60 items.
        return max - min + 1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return String.format(format, min + index);
    }
}
