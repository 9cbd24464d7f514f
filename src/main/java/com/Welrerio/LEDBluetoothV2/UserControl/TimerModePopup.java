/*
 * Lets the user pick a timer action as either an RGB colour or a built-in effect, with one
 * ViewFlipper page each, switched by a segmented radio group. initViews adds the colour page at
 * index 0 and the built-in page at index 1, and wires the group to show the matching page. The
 * constructor then opens the colour page. Confirm turns the checked page into five bytes for the
 * abstract sendTimerMode and closes the window made by showPopup.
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

import com.Welrerio.LEDBluetoothV2.View.SegmentedRadioGroup;
import com.aurora.LEDBlue.R;

public abstract class TimerModePopup extends smb.android.controls.BaseControl {

    PopupWindow popupWindow;
    TextView titleView;
    Button cancelButton;
    Button confirmButton;
    SegmentedRadioGroup modeGroup;
    ViewFlipper flipper;
    RgbGvModeSelector colorView;
    FunctionModeSelector builtInView;

    int mode;

    /**
     * The last slot is always zero from this class, and built-in effects put their speed code in
     * the red slot.
     */
    public abstract void sendTimerMode(byte model, byte red, byte green, byte blue, byte warm);

    public TimerModePopup(Context context, int mode) {
        super(context);
        this.setContentLayout(R.layout.uc_pop_timermode_picker);
        this.mode = mode;
        initViews();
        // Called after initViews, so both pages and the radio listener already exist.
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
                // Decides by the checked radio id. If neither id is checked, nothing is sent and
                // the popup still closes.
                if(modeGroup.getCheckedRadioButtonId() == R.id.uc_pop_timermode_picker_rdbtnColor){
                    int color;
                    color = colorView.getColor();
                    int redValue, greenValue, blueValue;
                    // Channels come out as 0..255. For example, 0x00C8FF gives 0, 200 and 255, and
                    // the byte cast turns 200 and 255 into -56 and -1 with the same bits.
                    redValue = Color.red(color);
                    greenValue = Color.green(color);
                    blueValue = Color.blue(color);
                    // The model byte for a colour is fixed at 65.
                    sendTimerMode((byte) 65, (byte) redValue, (byte) greenValue, (byte) blueValue, (byte) 0);
                }else if (modeGroup.getCheckedRadioButtonId()==R.id.uc_pop_timermode_picker_rdbtnBuiltIn){
                    // These codes come straight from the built-in selector and go out unchanged.
                    byte modeCode = builtInView.getModelCode();
                    byte speedCode = builtInView.getSpeedCode();
                    sendTimerMode( modeCode, speedCode, (byte) 0, (byte) 0, (byte) 0);
                }
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        // Add order fixes the page indexes that showColorMode and showBuiltInMode use; adding a
        // page in between would shift them.
        colorView = new RgbGvModeSelector(getContext(),mode);
        flipper.addView(colorView.getContentView());
        builtInView = new FunctionModeSelector(getContext(),mode);
        flipper.addView(builtInView.getContentView());
        // A tap on a segment switches the page; ids other than the two known ones are ignored.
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
     * Sets page and radio together, so they match whether called from the constructor or from the
     * listener.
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
        // Builds a new full-screen, focusable window on each call, and keeps only the latest for
        // the buttons to dismiss.
        popupWindow = new PopupWindow(this.getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 100, 100, 100)));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(parent, location, x, y);
    }

    public void setTitleText(String text){titleView.setText(text);}
}
