/*
 * Shows a full-screen time picker built from two wheels, hours 0..23 and minutes 0..59. When
 * Confirm is pressed, it reports the chosen pair through the abstract onTimeChosen. setCurrentTime
 * presets the wheels, and showPopup creates the window that both buttons close.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import com.Welrerio.LEDBluetoothV2.View.Wheel.NumericWheelAdapter;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelView;
import com.aurora.LEDBlue.R;

public abstract class TimerPickerPopup extends smb.android.controls.BaseControl {

    PopupWindow popupWindow;
    private android.widget.TimePicker timePicker;
    WheelView hourWheel;
    WheelView minuteWheel;
    Button cancelButton;
    Button confirmButton;

    public abstract void onTimeChosen(int hour, int minute);

    public TimerPickerPopup(Context activity) {
        super(activity);
        this.setContentLayout(R.layout.uc_pop_timer_picker);
        this.initViews();
    }

    private void initViews(){
        timePicker = (android.widget.TimePicker) this.getContentView().findViewById(R.id.uc_pop_timer_picker_TimePicker);
        // Follows the device's 12- or 24-hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        cancelButton = (Button)this.getContentView().findViewById(R.id.uc_pop_timer_picker_btnCancel);
        confirmButton = (Button)this.getContentView().findViewById(R.id.uc_pop_timer_picker_btnConfirm);
        hourWheel = (WheelView) this.getContentView().findViewById(R.id.uc_pop_timer_picker_wheelViewHour);
        minuteWheel = (WheelView)this.getContentView().findViewById(R.id.uc_pop_timer_picker_wheelViewMins);
        // Both adapters start at 0, so a wheel's current index equals the value it shows, which
        // Confirm relies on.
        hourWheel.setViewAdapter(new NumericWheelAdapter(getContext(), 0, 23));
        hourWheel.setVisibleItems(7);
        // Minutes are shown with two digits, so 5 appears as 05, and they wrap from 59 back to 0
        // when scrolled. The hour wheel does not wrap.
        minuteWheel.setViewAdapter(new NumericWheelAdapter(getContext(), 0, 59, "%02d"));
        minuteWheel.setCyclic(true);
        minuteWheel.setVisibleItems(7);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popupWindow is null until showPopup runs, so Cancel does nothing before then.
                if (popupWindow != null) {popupWindow.dismiss();}
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm reports the wheels, which show the preset time and the user's choice.
                int hour = hourWheel.getCurrentItem();
                // Indexes are reported as plain numbers, so hour index 7 and minute index 5 report
                // 7 and 5, not the padded text 05.
                int mins = minuteWheel.getCurrentItem();
                onTimeChosen(hour, mins);
                // The callback runs before the window closes.
                if (popupWindow != null) {popupWindow.dismiss();}
            }
        });
    }

    public void showPopup(View parent,int location,int x,int y){
        // A new full-screen, focusable window is made on each call, and the field keeps the latest
        // for the buttons.
        popupWindow = new PopupWindow(this.getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 100, 100, 100)));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(parent, location, x, y);
    }

    /**
     * Sets the wheels that Confirm reads; the hour must be 0 to 23 and the minute 0 to 59 to match
     * the adapter indices.
     */
    public void setCurrentTime(int hour,int minute){
        hourWheel.setCurrentItem(hour);
        minuteWheel.setCurrentItem(minute);
    }
}
