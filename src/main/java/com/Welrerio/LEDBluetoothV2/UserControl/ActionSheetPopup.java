package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.aurora.LEDBlue.R;

import java.util.List;

/**
 * A sheet at the bottom of the screen with one button per item name and a Cancel button; a tap on
 * an item reports its index and the item through onItemSelected, then the sheet closes.
 */
public abstract class ActionSheetPopup extends smb.android.controls.BaseControl {

    private PopupWindow popupWindow;
    private LinearLayout itemsLayout;

    public abstract void onItemSelected(int index, MenuItem item);

    public ActionSheetPopup(Context context) {
        super(context);
        setContentLayout(R.layout.uc_pop_action_sheet);
        itemsLayout = (LinearLayout) getContentView().findViewById(R.id.uc_pop_action_sheet_layoutItems);
        getContentView().findViewById(R.id.uc_pop_action_sheet_btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setItems(List<MenuItem> items) {
        itemsLayout.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            final MenuItem item = items.get(i);
            Button button = new Button(getContext());
            button.setText(item.name);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemSelected(index, item);
                    dismiss();
                }
            });
            itemsLayout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void show(View anchor) {
        popupWindow = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 100, 100, 100)));
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    private void dismiss() {
        if (popupWindow != null) popupWindow.dismiss();
    }
}
