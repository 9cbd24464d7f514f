/*
 * Supplies a wheel's row count and row text, and sets the look of each TextView row the wheel
 * creates. WheelView calls styleItemView once per row when it builds rows, then calls getItemText
 * whenever it refreshes them.
 */
package com.Welrerio.LEDBluetoothV2.View.Wheel;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Gives a WheelView its items as text; subclasses may restyle each row in styleItemView.
 */
public abstract class WheelAdapter {
    private final Context context;
    /**
     * The size is read only when rows are styled, so a change shows the next time the wheel
     * rebuilds its rows (setViewAdapter or setVisibleItems).
     */
    private int textSize = 18;

    public WheelAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract int getItemCount();

    protected abstract CharSequence getItemText(int index);

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    protected void styleItemView(TextView itemView) {
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        itemView.setTextColor(Color.DKGRAY);
        itemView.setGravity(Gravity.CENTER);
        itemView.setLines(1);
    }
}
