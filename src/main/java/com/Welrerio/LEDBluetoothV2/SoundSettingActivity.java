/*
 * Settings screen for speaker bulbs. It queries the first selected device's volume and rhythm
 * state once, on a background task, and shows the result in the controls. After that, it sends
 * fixed byte commands to every device in the DeviceUniIDs extra when the user taps a play button,
 * releases the volume bar or flips the rhythm switch. initViews must run before loadState, because
 * applyState writes into the views that initViews finds.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.Welrerio.LEDBluetoothV2.COMM.BulbCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.Welrerio.LEDBluetoothV2.View.MySwitch;
import com.aurora.LEDBlue.R;
import com.oblevik.core.BLEPeripheralClient;

import smb.android.controls.SMBActivityBase;

//音频设置
public class SoundSettingActivity extends SMBActivityBase {
    /**
     * Fixed three-byte packets that the two play buttons send, unchanged, to all selected devices.
     */
    static final byte[] PLAY_RING = {117, 3, 87};
    static final byte[] PLAY_SOUND = {-119, 1, -104};
    SoundSettingActivity self = this;

    private MySwitch rhythmSwitch;
    private SeekBar volumeBar;
    /**
     * Target devices from the launching intent. Every command goes to all of them, but only the
     * first is queried for state.
     */
    String[] deviceIds;
    /**
     * True only while applyState sets the switch, so the switch listener can tell a programmatic
     * change from a user tap.
     */
    private boolean applyingState;

    private void applyState(RGBCWSpeakerBulbStateInfo stateInfo) {
        if (stateInfo != null) {
            // Setting the bar needs no guard, because the listener sends only from
            // onStopTrackingTouch, and setProgress does not trigger that.
            volumeBar.setProgress(stateInfo.getVolume());
            applyingState = true;
            rhythmSwitch.setChecked(stateInfo.isRhythmOn());
            applyingState = false;
        }
    }

    private void loadState(String deviceId) {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String, Integer, OperationResult<RGBCWSpeakerBulbStateInfo>>() {
            // Runs on the worker thread. When no client is connected for the id, it returns a
            // fresh OperationResult instead of querying.
            OperationResult<RGBCWSpeakerBulbStateInfo> loadInBackground(String... params) {
                String deviceId = params[0];
                BLEPeripheralClient client = ConnectionManager.getInstance().getClient(deviceId);
                if (client != null) {
                    return BulbCommands.queryStateInfo(client, 1000);
                } else {
                    return new OperationResult<RGBCWSpeakerBulbStateInfo>();
                }
            }

            // Runs on the UI thread through onPostExecute. The progress dialog closes for any
            // code, and only a 200 result changes the controls.
            protected void onLoaded(OperationResult<RGBCWSpeakerBulbStateInfo> result) {
                self.dismissProgress();
                if (result.getCode() == 200) {
                    applyState(result.getValue());
                }
            }

            @Override
            protected OperationResult<RGBCWSpeakerBulbStateInfo> doInBackground(String... params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(OperationResult<RGBCWSpeakerBulbStateInfo> result) {
                onLoaded(result);
            }
        }.execute(deviceId);
    }

    private void initViews() {

        rhythmSwitch = (MySwitch) findViewById(R.id.sound_setting_switchRhythm);

        findViewById(R.id.sound_setting_btnPlayRing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectionManager.getInstance().sendToAll(deviceIds, PLAY_RING);
            }
        });
        findViewById(R.id.sound_setting_btnPlaySound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectionManager.getInstance().sendToAll(deviceIds, PLAY_SOUND);
            }
        });
        volumeBar = (SeekBar) findViewById(R.id.sound_setting_seekBarVolume);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The middle byte is the progress cast to byte, so values above 127 go out as
                // negative bytes with the same low eight bits; for example, 200 becomes -56.
                byte[] bytes = {118, (byte) seekBar.getProgress(), 103};
                ConnectionManager.getInstance().sendToAll(deviceIds, bytes);
            }
        });

        findViewById(R.id.sound_setting__btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.finish();
            }
        });

        rhythmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                // Ignore changes made by applyState; otherwise loading state would send the
                // device's own rhythm setting back to it.
                if (applyingState) return;
                byte[] bytes;
                if (isChecked) {
                    // The rhythm switch reuses the power-on and power-off packets that
                    // FMRadioActivity defines.
                    bytes = FMRadioActivity.POWER_ON;
                } else {
                    bytes = FMRadioActivity.POWER_OFF;
                }
                ConnectionManager.getInstance().sendToAll(deviceIds, bytes);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_setting);
        Intent intent = getIntent();
        deviceIds = intent.getStringArrayExtra("DeviceUniIDs");
        // Without a connection manager, no listeners are wired and no state is queried.
        if (ConnectionManager.getInstance() == null) {
            return;
        }
        initViews();
        loadState(deviceIds[0]);
    }
}
