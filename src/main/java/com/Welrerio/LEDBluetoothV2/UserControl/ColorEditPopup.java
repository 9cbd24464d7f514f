package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.aurora.LEDBlue.R;

/**
 * Edits the red, green and blue of a colour with three bars: every user move is reported through
 * onColorChanged, Confirm reports the result through onColorConfirmed and closes, Cancel closes.
 */
public abstract class ColorEditPopup extends smb.android.controls.BaseControl {

    private PopupWindow popupWindow;
    private SeekBar redBar, greenBar, blueBar;
    private TextView redValue, greenValue, blueValue;
    private BorderTextView preview;

    public abstract void onColorChanged(int r, int g, int b);

    public abstract void onColorConfirmed(int r, int g, int b);

    public ColorEditPopup(Context context, int color) {
        super(context);
        setContentLayout(R.layout.uc_pop_color_edit);
        View view = getContentView();
        redBar = (SeekBar) view.findViewById(R.id.uc_pop_color_edit_seekBarRed);
        greenBar = (SeekBar) view.findViewById(R.id.uc_pop_color_edit_seekBarGreen);
        blueBar = (SeekBar) view.findViewById(R.id.uc_pop_color_edit_seekBarBlue);
        redValue = (TextView) view.findViewById(R.id.uc_pop_color_edit_tvRed);
        greenValue = (TextView) view.findViewById(R.id.uc_pop_color_edit_tvGreen);
        blueValue = (TextView) view.findViewById(R.id.uc_pop_color_edit_tvBlue);
        preview = (BorderTextView) view.findViewById(R.id.uc_pop_color_edit_tvColorPrivew);
        redBar.setProgress(Color.red(color));
        greenBar.setProgress(Color.green(color));
        blueBar.setProgress(Color.blue(color));
        showColor();

        SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showColor();
                if (fromUser) {
                    onColorChanged(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        redBar.setOnSeekBarChangeListener(barListener);
        greenBar.setOnSeekBarChangeListener(barListener);
        blueBar.setOnSeekBarChangeListener(barListener);

        view.findViewById(R.id.uc_pop_color_edit_btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) popupWindow.dismiss();
            }
        });
        ((Button) view.findViewById(R.id.uc_pop_color_edit_btnConfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onColorConfirmed(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress());
                if (popupWindow != null) popupWindow.dismiss();
            }
        });
    }

    private void showColor() {
        redValue.setText(String.valueOf(redBar.getProgress()));
        greenValue.setText(String.valueOf(greenBar.getProgress()));
        blueValue.setText(String.valueOf(blueBar.getProgress()));
        preview.setBackgroundColor(Color.rgb(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress()));
    }

    public void show(View parent, int gravity, int x, int y) {
        popupWindow = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 100, 100, 100)));
        popupWindow.showAtLocation(parent, gravity, x, y);
    }
}
