/*
 * Styles a radio group's children as one segmented control once inflation finishes. The first
 * child gets a left-end background, the last a right-end one and any in between a middle one,
 * while a lone child gets a standalone button background. Children added after inflation are not
 * restyled.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import com.aurora.LEDBlue.R;

@SuppressLint("Instantiatable")
public class SegmentedRadioGroup extends RadioGroup {

    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        applySegmentBackgrounds();
    }

    private void applySegmentBackgrounds() {
        int amount = super.getChildCount();


        // With exactly two children the middle loop runs zero times, leaving only left and right;
        // with no children nothing is set.
        if (amount > 1) {
            super.getChildAt(0).setBackgroundResource(R.drawable.segment_radio_left);
            for (int i = 1; i < amount - 1; i++) {
                super.getChildAt(i).setBackgroundResource(R.drawable.segment_radio_middle);
            }
            super.getChildAt(amount - 1).setBackgroundResource(R.drawable.segment_radio_right);
        } else if (amount == 1) {
            super.getChildAt(0).setBackgroundResource(R.drawable.segment_button);
        }
    }

}
