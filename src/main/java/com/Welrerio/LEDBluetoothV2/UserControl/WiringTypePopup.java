package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.aurora.LEDBlue.R;

/**
 * Chooses the wiring of a type-0x54 lamp: the channel type as fromPin (1 RGB, 2 RGBW with colour
 * or white, 3 RGBW mixing both) and the colour pin order as toPin (1..6, RGB to BGR), both the
 * position of the checked button in its group. Opens on the given wiring; Confirm reports the
 * choice through onSelected.
 */
public abstract class WiringTypePopup extends smb.android.controls.BaseControl {

    private PopupWindow popupWindow;
    private RadioGroup typeGroup;
    private RadioGroup orderGroup;

    public abstract void onSelected(WiringStruct wiring);

    public WiringTypePopup(Context context, WiringStruct current) {
        super(context);
        setContentLayout(R.layout.uc_pop_wiring_type);
        typeGroup = (RadioGroup) getContentView().findViewById(R.id.uc_pop_wiring_type_rgType);
        orderGroup = (RadioGroup) getContentView().findViewById(R.id.uc_pop_wiring_type_rgOrder);
        check(typeGroup, current == null ? 0 : current.fromPin);
        check(orderGroup, current == null ? 0 : current.toPin);

        getContentView().findViewById(R.id.uc_pop_wiring_type_btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) popupWindow.dismiss();
            }
        });
        getContentView().findViewById(R.id.uc_pop_wiring_type_btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WiringStruct wiring = new WiringStruct();
                wiring.fromPin = position(typeGroup);
                wiring.toPin = position(orderGroup);
                onSelected(wiring);
                if (popupWindow != null) popupWindow.dismiss();
            }
        });
    }

    /**
     * Checks the button at 1-based position pin; an unset (0) or unknown pin checks the first.
     */
    private static void check(RadioGroup group, int pin) {
        int index = pin >= 1 && pin <= group.getChildCount() ? pin - 1 : 0;
        ((RadioButton) group.getChildAt(index)).setChecked(true);
    }

    private static int position(RadioGroup group) {
        return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId())) + 1;
    }

    public void show(View parent, int gravity, int x, int y) {
        popupWindow = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 100, 100, 100)));
        popupWindow.showAtLocation(parent, gravity, x, y);
    }
}
