/*
 * A header bar that fills itself with view_led_head and sends clicks on its menu, clock, power and
 * more buttons to a single LEDHeadViewListener. The buttons it shows and the title are set through
 * setters. Power is shown as two buttons with only one visible at a time, chosen by setShowPower,
 * and each one reports a fixed value through onPowerChanged. The listener is attached after
 * construction with setOnLEDHeadViewListener.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aurora.LEDBlue.R;

@SuppressLint("Instantiatable")
public class LEDHeadView extends RelativeLayout {

    public LEDHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attachToRoot set to true adds the layout's children to this
        // RelativeLayout, which is why findViewById on this finds them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_led_head,this,true);
        // In the layout editor's preview initViews is skipped, so every view field stays null
        // there.
        if(!this.isInEditMode()){
            this.initViews();
        }
    }

    LEDHeadViewListener listener;

    public void initViews(){
        moreButton = (ImageButton)this.findViewById(R.id.view_led_head_btnMore);
        menuButton = (ImageButton)this.findViewById(R.id.view_led_head_btnMenu);
        clockButton = (ImageButton)this.findViewById(R.id.view_led_head_btnClock);

        titleView = (TextView)this.findViewById(R.id.view_led_head_tvTitle);

        powerOnButton = (ImageButton)this.findViewById(R.id.view_led_head_btnPowerOn);
        powerOffButton = (ImageButton)this.findViewById(R.id.view_led_head_btnPowerOff);
        powerProgressBar = (ProgressBar)this.findViewById(R.id.view_led_head_progBarPowering);
        // The progress bar starts hidden, and no method in this class shows it again.
        powerProgressBar.setVisibility(View.GONE);

        // The menu and clock handlers call the listener without checking for null, so a listener
        // must be set before either button can be clicked.
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuClick();
            }
        });

        clockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClockClick();
            }
        });

        powerLayout = (View)this.findViewById(R.id.view_led_head_layoutPower);
        // The on-button, which setShowPower(true) makes visible, reports false. The off-button
        // reports true.
        powerOnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPowerChanged(false);
                }
            }
        });

        powerOffButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPowerChanged(true);
                }
            }
        });

        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMoreClick();
                }
            }
        });

    }

    public void setMoreButtonVisible(boolean visible) {
        moreButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Whichever value is passed, exactly one of the two power buttons ends up visible.
     */
    public void setShowPower(boolean show){
        if(show) {
            powerOnButton.setVisibility(View.VISIBLE);
            powerOffButton.setVisibility(View.GONE);
        } else {
            powerOnButton.setVisibility(View.GONE);
            powerOffButton.setVisibility(View.VISIBLE);
        }
    }

    public void setTitle(String title){
        titleView.setText(title);
    }

    public void hideClockButton() {
        this.clockButton.setVisibility(View.GONE);
    }

    boolean isLoading = false;

    /**
     * Shows or hides the whole power area, whichever of its two buttons setShowPower last made
     * visible.
     */
    public void setPowerLayoutVisibility(boolean visible) {
        if (visible) {
            powerLayout.setVisibility(View.VISIBLE);
        } else {
            powerLayout.setVisibility(View.GONE);
        }
    }

    public boolean getIsLoading(){
        return isLoading;
    }

    public View getMoreView(){
        return moreButton;
    }

    /**
     * Returns the header listener; it may be null.
     */
    public LEDHeadViewListener getOnLEDHeadViewListener(){
        return listener;
    }

    public void setOnLEDHeadViewListener(LEDHeadViewListener listener){
        this.listener = listener;
    }

    /**
     * Callbacks for the header. onPowerChanged receives the fixed value of whichever power button
     * was clicked.
     */
    public interface LEDHeadViewListener {
        void onMenuClick();
        void onClockClick();
        void onPowerChanged(boolean power);
        void onMoreClick();
    }

    TextView titleView;
    ImageButton menuButton;
    ImageButton clockButton;
    ImageButton powerOnButton;
    ImageButton powerOffButton;
    ProgressBar powerProgressBar;
    ImageButton moreButton;
    private View powerLayout;
}
