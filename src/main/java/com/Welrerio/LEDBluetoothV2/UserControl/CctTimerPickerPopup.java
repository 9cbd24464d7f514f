/*
 * Shows a full-screen popup with two seek bars for warm and cool white levels in percent, and
 * passes the chosen pair to the abstract sendCctValues when Confirm is pressed. The constructor
 * inflates the layout, wires views and listeners in initViews, then seeds both bars from fractions
 * in 0..1. Every user move of a bar runs onWarmChanged or onCoolChanged. In any mode but 18, these
 * pull the other bar down so the two never total more than 100%. showPopup must run before the
 * buttons can close anything, because it creates the window they dismiss.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.aurora.LEDBlue.R;

public abstract class CctTimerPickerPopup extends smb.android.controls.BaseControl {

    PopupWindow popupWindow;
    TextView titleView;
    SeekBar warmSeekBar,coolSeekBar;
    TextView warmLabel,coolLabel;
    Button cancelButton;
    Button confirmButton;

    /**
     * Device mode given by the caller. Mode 18 lets the bars move independently, and modes 34 and
     * 50 also cap the byte sum on Confirm.
     */
    int mode;

    /**
     * Receives the model code and four levels as signed bytes, so a level above 127 arrives
     * negative with the same bit pattern, for example 255 as -1.
     */
    public abstract void sendCctValues(byte model, byte warm, byte cool,byte mix, byte colorTemperature);

    public CctTimerPickerPopup(Context context, int mode, float warm, float cool) {
        super(context);
        this.setContentLayout(R.layout.uc_pop_timermode_picker_cct);
        this.mode = mode;
        initViews();

        // Fractions become progress by truncation, so 0.5 gives 50. A setProgress made by code
        // reports fromUser false, so the labels are set by hand below and the 100% cap is not
        // applied at this point.
        warmSeekBar.setProgress((int)(warm * 100));
        coolSeekBar.setProgress( (int)(cool * 100));
        warmLabel.setText(String.valueOf(warmSeekBar.getProgress()) + "%");
        coolLabel.setText(String.valueOf(coolSeekBar.getProgress()) + "%");
    }

    private void initViews(){
        cancelButton = (Button) this.getContentView().findViewById(R.id.uc_pop_timermode_picker_cct_btnCancel);
        confirmButton = (Button) this.getContentView().findViewById(R.id.uc_pop_timermode_picker_cct_btnConfirm);
        titleView = (TextView) this.getContentView().findViewById(R.id.uc_pop_timermode_picker_cct_tvTitle);
        warmSeekBar = (SeekBar) this.getContentView().findViewById(R.id.uc_pop_timermode_picker_cct_seekBarWarm);
        coolSeekBar = (SeekBar) this.getContentView().findViewById(R.id.uc_pop_timermode_picker_cct_seekBarCool);
        warmLabel = (TextView) this.getContentView().findViewById(R.id.uc_pop_timermode_picker_cct_tvLightWarm);
        coolLabel = (TextView) this.getContentView().findViewById(R.id.uc_pop_timermode_picker_cct_tvLightCool);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popupWindow stays null until showPopup runs, so Cancel does nothing before then.
                if (popupWindow != null) {popupWindow.dismiss();}
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float warm,cool;
                int warmValue,coolValue;

                // Progress 0..100 becomes a fraction and then a 0..255 level. For example, warm 50
                // and cool 80 give 0.5*255 = 127 and 0.8*255 = 204 after truncation.
                warm = (float)warmSeekBar.getProgress()/100;
                cool = (float)coolSeekBar.getProgress()/100;

                warmValue = (int)(warm*255);
                coolValue = (int)(cool*255);

                // in modes 34 and 50 warm + cool may not exceed 255
                if ((mode == 34) || (mode == 50)) {
                    // With the example above, 127 + 204 = 331 is over 255, so cool drops to 255 -
                    // 127 = 128, which the byte cast below sends as -128.
                    if (warmValue + coolValue > 255) {
                        coolValue = 255 - warmValue;
                    }
                }
                // The model byte is fixed at 65, and the last two bytes are always zero from this
                // popup.
                sendCctValues((byte) 65, (byte) warmValue, (byte) coolValue, (byte) 0, (byte) 0);
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });

        warmSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags adjust the pair. The setProgress calls made inside the adjust
                // methods report fromUser false, so the two bars never trigger each other back and
                // forth.
                if(fromUser){
                    onWarmChanged();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Runs the adjustment once more when the drag ends. On a pair that already fits,
                // this only refreshes the labels.
                onWarmChanged();
            }
        });
        coolSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){
                    onCoolChanged();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onCoolChanged();
            }
        });
    }

    /**
     * Keeps warm where the user put it and clips cool, since warm is the bar that just moved.
     */
    private void onWarmChanged(){
        // in mode 18 warm and cool are independent
        if(mode == 18){
            warmLabel.setText(String.valueOf(warmSeekBar.getProgress())+"%");
            coolLabel.setText(String.valueOf(coolSeekBar.getProgress())+"%");
        }else{
            // otherwise warm + cool is capped at 100%, so the cool value is reduced
            float warm,cool;
            warm = (float)warmSeekBar.getProgress()/100;
            cool = (float)coolSeekBar.getProgress()/100;
            // Example: warm 50 and cool 70 give 0.5 + 0.7 > 1, so cool is set to (1 - 0.5) * 100 =
            // 50. The new value is truncated toward zero by the int cast.
            if(warm+cool>1){
                float newProgress = (1-warm)*100;
                coolSeekBar.setProgress((int)newProgress);
            }
            warmLabel.setText(String.valueOf(warmSeekBar.getProgress())+"%");
            coolLabel.setText(String.valueOf(coolSeekBar.getProgress())+"%");
        }
    }

    /**
     * Mirror of onWarmChanged: cool stays where it was moved, and warm is clipped to 100 minus
     * cool.
     */
    private void onCoolChanged(){
        // in mode 18 warm and cool are independent
        if(mode == 18){
            warmLabel.setText(String.valueOf(warmSeekBar.getProgress())+"%");
            coolLabel.setText(String.valueOf(coolSeekBar.getProgress())+"%");
        }else{
            // otherwise warm + cool is capped at 100%, so the warm value is reduced
            float warm,cool;
            warm = (float)warmSeekBar.getProgress()/100;
            cool = (float)coolSeekBar.getProgress()/100;

            if(warm+cool>1){
                float newProgress = (1-cool)*100;
                warmSeekBar.setProgress((int)newProgress);
            }
            warmLabel.setText(String.valueOf(warmSeekBar.getProgress())+"%");
            coolLabel.setText(String.valueOf(coolSeekBar.getProgress())+"%");
        }
    }

    public void showPopup(View parent, int location, int x, int y) {
        // Creates a new full-screen, focusable window on each call and keeps only the latest in
        // popupWindow, which both buttons dismiss. The grey background at alpha 200 dims what lies
        // beneath.
        popupWindow = new PopupWindow(this.getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 100, 100, 100)));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(parent, location, x, y);
    }

    public void setTitleText(String text){titleView.setText(text);}

}
