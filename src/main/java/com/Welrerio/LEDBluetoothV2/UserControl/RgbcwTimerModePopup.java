/*
 * Lets the user pick a timer action as a colour, a warm/cool white pair or a built-in effect. Each
 * option has its own page in a ViewFlipper, selected by a segmented radio group. initViews adds
 * the three selector pages in a fixed order and links radio ids to page indexes, then the
 * constructor opens the colour page. Confirm reads the page whose radio is checked, packs its
 * values into six bytes and passes them to the abstract sendTimerMode, then closes the window that
 * showPopup created.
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

public abstract class RgbcwTimerModePopup extends smb.android.controls.BaseControl {

    PopupWindow popupWindow;
    TextView titleView;
    Button cancelButton;
    Button confirmButton;
    SegmentedRadioGroup modeGroup;
    ViewFlipper flipper;
    RgbModeSelector colorView;
    CctModeSelector cctView;
    FunctionModeSelector builtInView;

    /**
     * Passed to each selector page when it is created.
     */
    int mode;

    /**
     * Slots are shared between options: the built-in page reuses the red slot for its speed code.
     */
    public abstract void sendTimerMode(byte model, byte red, byte green, byte blue, byte warm, byte cool);

    public RgbcwTimerModePopup(Context context, int mode) {
        super(context);
        this.setContentLayout(R.layout.uc_pop_timermode_picker_rgbcw);
        this.mode = mode;
        initViews();
        // Runs after initViews, so the flipper already holds its pages and the radio listener is
        // in place.
        showColorMode();
    }

    private void initViews() {
        cancelButton = (Button) this.getContentView().findViewById(R.id.uc_pop_timermode_picker_rgbcw_btnCancel);
        confirmButton = (Button) this.getContentView().findViewById(R.id.uc_pop_timermode_picker_rgbcw_btnConfirm);
        titleView = (TextView) this.getContentView().findViewById(R.id.uc_pop_timermode_picker_rgbcw_tvTitle);
        flipper = (ViewFlipper)this.getContentView().findViewById(R.id.uc_pop_timermode_picker_rgbcw_viewFlipper);
        modeGroup = (SegmentedRadioGroup) this.getContentView().findViewById(R.id.uc_pop_timermode_picker_rgbcw_segment_Group);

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
                // Branches on the checked radio, not on the flipper page. If no id matches,
                // nothing is sent but the popup still closes.
                if (modeGroup.getCheckedRadioButtonId() == R.id.uc_pop_timermode_picker_rgbcw_rdbtnColor) {
                    int rgb = colorView.getColor();
                    int redValue, greenValue, blueValue;

                    // Color.red, green and blue take the 0..255 channels from the packed int, so
                    // 0xFF8040 gives 255, 128 and 64. Values above 127 become negative when cast
                    // to byte.
                    redValue = Color.red(rgb);
                    greenValue = Color.green(rgb);
                    blueValue = Color.blue(rgb);

                    sendTimerMode((byte) 65, (byte) redValue, (byte) greenValue, (byte) blueValue, (byte) 0, (byte) 0);
                }else if (modeGroup.getCheckedRadioButtonId()==R.id.uc_pop_timermode_picker_rgbcw_rdbtnCCT) {
                    int warmValue, coolValue;

                    // Fractions scale to 0..255 with truncation, so 0.5 gives 127 and 1.0 gives
                    // 255.
                    warmValue = (int) (cctView.getWarm() * 255);
                    coolValue = (int) (cctView.getCool() * 255);

                    sendTimerMode((byte) 66, (byte) 0, (byte) 0, (byte) 0, (byte) warmValue, (byte) coolValue);
                }else if (modeGroup.getCheckedRadioButtonId()==R.id.uc_pop_timermode_picker_rgbcw_rdbtnBuiltIn){
                    // Both codes come from the built-in selector itself. The model byte here is
                    // its mode code, not 65 or 66.
                    byte modeCode = builtInView.getModelCode();
                    byte speedCode = builtInView.getSpeedCode();
                    sendTimerMode(modeCode, speedCode, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                }
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        // Add order sets the flipper indexes (colour 0, CCT 1, built-in 2), which the show methods
        // rely on.
        colorView = new RgbModeSelector(getContext(),mode);
        flipper.addView(colorView.getContentView());
        cctView = new CctModeSelector(getContext(),mode,1,0);
        flipper.addView(cctView.getContentView());
        builtInView = new FunctionModeSelector(getContext(),mode);
        flipper.addView(builtInView.getContentView());
        // Keeps the flipper in step with taps on the segments.
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.uc_pop_timermode_picker_rgbcw_rdbtnColor){
                    showColorMode();
                }else if (checkedId == R.id.uc_pop_timermode_picker_rgbcw_rdbtnCCT){
                    showCctMode();
                }else if (checkedId == R.id.uc_pop_timermode_picker_rgbcw_rdbtnBuiltIn){
                    showBuiltInMode();
                }
            }
        });
    }

    /**
     * Sets both the page and the radio, so either caller (the constructor or the listener) leaves
     * them matching.
     */
    private void showColorMode(){
        flipper.setDisplayedChild(0);
        modeGroup.check(R.id.uc_pop_timermode_picker_rgbcw_rdbtnColor);
    }
    private void showBuiltInMode(){
        flipper.setDisplayedChild(2);
        modeGroup.check(R.id.uc_pop_timermode_picker_rgbcw_rdbtnBuiltIn);
    }
    private void showCctMode(){
        flipper.setDisplayedChild(1);
        modeGroup.check(R.id.uc_pop_timermode_picker_rgbcw_rdbtnCCT);
    }

    public void showPopup(View parent, int location, int x, int y) {
        // Builds a new full-screen, focusable window on each call, dimmed with grey at alpha 200.
        // Only the latest window is kept for the buttons to dismiss.
        popupWindow = new PopupWindow(this.getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 100, 100, 100)));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(parent, location, x, y);
    }

    public void setTitleText(String text){titleView.setText(text);}
}
