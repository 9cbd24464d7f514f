package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import com.Welrerio.LEDBluetoothV2.COMM.BulbCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.Welrerio.LEDBluetoothV2.View.MySwitch;
import com.aurora.LEDBlue.R;
import com.oblevik.core.BLEPeripheralClient;

/**
 * The sound bulb's sound settings: when shown it queries the first bulb's sound state, sets the
 * power switch from it and calls onStateQueried; the user's switch changes go to onPowerChanged.
 */
public abstract class SoundVisualizerPopup extends smb.android.controls.BaseControl {

    private PopupWindow popupWindow;
    private MySwitch powerSwitch;
    private String[] deviceUniIds;

    public abstract void onPowerChanged(boolean isPowerOn);

    public abstract void onStateQueried();

    public SoundVisualizerPopup(Context context, String[] deviceUniIds) {
        super(context);
        this.deviceUniIds = deviceUniIds;
        setContentLayout(R.layout.uc_pop_sound_visualizer);
        powerSwitch = (MySwitch) getContentView().findViewById(R.id.uc_pop_sound_visualizer_switchPower);
        getContentView().findViewById(R.id.uc_pop_sound_visualizer_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) popupWindow.dismiss();
            }
        });
    }

    public void show(View parent, int gravity, int x, int y) {
        popupWindow = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 100, 100, 100)));
        popupWindow.showAtLocation(parent, gravity, x, y);
        new AsyncTask<Void, Void, OperationResult<RGBCWSpeakerBulbStateInfo>>() {
            @Override
            protected OperationResult<RGBCWSpeakerBulbStateInfo> doInBackground(Void... params) {
                BLEPeripheralClient client = ConnectionManager.getInstance().getClient(deviceUniIds[0]);
                return client == null ? new OperationResult<RGBCWSpeakerBulbStateInfo>() : BulbCommands.queryStateInfo(client, 5000);
            }

            @Override
            protected void onPostExecute(OperationResult<RGBCWSpeakerBulbStateInfo> result) {
                if (result.getValue() != null) {
                    powerSwitch.setChecked(result.getValue().isRhythmOn());
                }
                // set after the state, so only the user's changes are reported
                powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        onPowerChanged(isChecked);
                    }
                });
                onStateQueried();
            }
        }.execute();
    }
}
