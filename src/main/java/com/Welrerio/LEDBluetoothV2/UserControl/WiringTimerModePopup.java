/*
 * Lets the user pick a timer action as an RGB colour plus a warm white level, or as a built-in
 * effect, on two ViewFlipper pages switched by a segmented radio group. The colour page is built
 * from the mode and the WiringStruct given to the constructor; the built-in page uses the mode
 * only. Confirm reads the checked page, packs five bytes for the abstract sendTimerMode, and
 * closes the window that showPopup made. It uses the same layout and view ids as TimerModePopup.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.View.SegmentedRadioGroup;
import com.aurora.LEDBlue.R;

public abstract class WiringTimerModePopup extends smb.android.controls.BaseControl {

    PopupWindow popupWindow;
    TextView titleView;
    Button cancelButton;
    Button confirmButton;
    SegmentedRadioGroup modeGroup;
    ViewFlipper flipper;
    RgbwModeSelector colorView;
    FunctionModeSelector builtInView;

    int mode;
    /**
     * Passed unchanged to the colour page, its only user in this class.
     */
    WiringStruct wiringStruct;

    /**
     * Byte order is model, red, green, blue, warm. Built-in effects put their speed code in the
     * red slot.
     */
    public abstract void sendTimerMode(byte model, byte red, byte green, byte blue, byte warm);

    public WiringTimerModePopup(Context context, int mode, WiringStruct wiringStruct) {
        super(context);
        this.setContentLayout(R.layout.uc_pop_timermode_picker);
        this.mode = mode;
        this.wiringStruct = wiringStruct;
        initViews();
        // Runs after initViews, so the pages and the radio listener already exist.
        showColorMode();
    }

    private void initViews() {
        cancelButton = (Button) this.getContentView().findViewById(R.id.uc_pop_timermode_picker_btnCancel);
        confirmButton = (Button) this.getContentView().findViewById(R.id.uc_pop_timermode_picker_btnConfirm);
        titleView = (TextView) this.getContentView().findViewById(R.id.uc_pop_timermode_picker_tvTitle);
        flipper = (ViewFlipper)this.getContentView().findViewById(R.id.uc_pop_timermode_picker_viewFlipper);
        modeGroup = (SegmentedRadioGroup) this.getContentView().findViewById(R.id.uc_pop_timermode_picker_segment_Group);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branches on the checked radio id. With neither checked, nothing is sent but the
                // popup still closes.
                if(modeGroup.getCheckedRadioButtonId() == R.id.uc_pop_timermode_picker_rdbtnColor){
                    int color = colorView.getColor();
                    int redValue, greenValue, blueValue, warmValue;

                    // The warm level is a fraction scaled to 0..255 with truncation, so 0.5 gives
                    // 127 and 1.0 gives 255, which the byte cast sends as -1.
                    warmValue = (int) (colorView.getWarm() * 255);

                    // Channels are taken from the packed colour, each in 0..255.
                    redValue = Color.red(color);
                    greenValue = Color.green(color);
                    blueValue = Color.blue(color);

                    sendTimerMode((byte) 65, (byte) redValue, (byte) greenValue, (byte) blueValue, (byte) warmValue);
                }else if (modeGroup.getCheckedRadioButtonId()==R.id.uc_pop_timermode_picker_rdbtnBuiltIn){
                    // Both codes pass through unchanged from the built-in page.
                    byte modeCode = builtInView.getModelCode();
                    byte speedCode = builtInView.getSpeedCode();
                    sendTimerMode( modeCode, speedCode, (byte) 0, (byte) 0, (byte) 0);
                }
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        // Add order fixes the indexes (colour 0, built-in 1) that the show methods expect.
        colorView = new RgbwModeSelector(getContext(),mode,wiringStruct);
        flipper.addView(colorView.getContentView());
        builtInView = new FunctionModeSelector(getContext(),mode);
        flipper.addView(builtInView.getContentView());
        // A tap on a segment switches the page; other ids are ignored.
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.uc_pop_timermode_picker_rdbtnColor){
                    showColorMode();
                }else if (checkedId == R.id.uc_pop_timermode_picker_rdbtnBuiltIn){
                    showBuiltInMode();
                }
            }
        });
    }

    /**
     * Sets page and radio together, so the constructor and the listener both leave them matched.
     */
    private void showColorMode(){
        flipper.setDisplayedChild(0);
        modeGroup.check(R.id.uc_pop_timermode_picker_rdbtnColor);
    }
    private void showBuiltInMode(){
        flipper.setDisplayedChild(1);
        modeGroup.check(R.id.uc_pop_timermode_picker_rdbtnBuiltIn);
    }

    public void showPopup(View parent, int location, int x, int y) {
        // Builds a new full-screen, focusable window on each call, dimmed with grey at alpha 200.
        // The field keeps the latest window for the buttons.
        popupWindow = new PopupWindow(this.getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 100, 100, 100)));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(parent, location, x, y);
    }

    public void setTitleText(String text){titleView.setText(text);}
}
