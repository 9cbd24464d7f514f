/*
 * Builds a three-tab control screen for a group of colour-temperature bulbs, with a
 * colour-temperature tab specific to bulbs, and syncs the screen with the first device when it
 * opens. initContent takes ids and type from the intent and keeps the lowest known device version.
 * It passes ids, type and a first-launch flag to every tab through one shared bundle. onCreate
 * queries the first device in the background. On success it sets the power indicator, pushes the
 * state into the colour-temperature tab and calls sendCommands for the group. The head button
 * picks a timer screen by the first device's client class.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.Model.ColorTempDeviceStateInfo;
import com.aurora.LEDBlue.R;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;

import java.util.ArrayList;
import java.util.Arrays;

public class TabCCT_BulbActivity extends LEDControlTabFragmentActivityBase {
    TabCCT_BulbActivity self = this;
    private boolean firstLaunch = true;
    /**
     * Falls back to type 2 when the intent has no DeviceType extra.
     */
    int deviceType = 2;
    /**
     * The 0xFF start lets any lower known version replace it; ids with no device info never lower
     * it.
     */
    int minDeviceVersion = 0xFF;

    public TabCCT_BulbActivity() {
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // 获取设备ID列表，并获取最小设备版本
        ArrayList<String> deviceIds = getIntent().getStringArrayListExtra("DeviceUniIDs");
        deviceType = getIntent().getIntExtra("DeviceType", 2);

        ConnectionManager cm = ConnectionManager.getInstance();
        for (String deviceId : deviceIds) {
            LedDeviceInfo info = cm.findDeviceInfo(deviceId);
            // An id with no device info is left out of the minimum.
            if (info != null && info.getVersion() < minDeviceVersion)
                minDeviceVersion = info.getVersion();
        }

        // Example: versions 5 and 2 give 2, which hides the clock button; a group of only unknown
        // ids keeps 255 and keeps the button.
        if (minDeviceVersion < 3) {
            this.getHeadView().hideClockButton();
        }

        // 传递参数
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("DeviceUniIDs", deviceIds);
        bundle.putInt("DeviceType", deviceType);
        bundle.putBoolean("isFirst",firstLaunch);

        // The first tab is the bulb-specific fragment, registered under the tag that
        // applyColorTempState later looks up.
        this.addTab(getString(R.string.TAB_CCT_CCT), "TAB_CCT_CCT", R.drawable.sel_img_tab_cct, CctBulbFragment.class, bundle);
        this.addTab(getString(R.string.TAB_RGB_WARM), "TAB_RGB_WARM", R.drawable.sel_img_tab_warm, WarmWhiteFragment.class, bundle);
        this.addTab(getString(R.string.TAB_CCT_COOL), "TAB_CCT_COOL", R.drawable.sel_img_tab_cw, CoolWhiteFragment.class, bundle);
    }
    @Override
    protected void onHeadMainAction() {
        Intent intent;
        // Only an exact BLEPeripheralClientTimer class counts as a match, so a subclass takes the
        // else branch, as does a first device with no client.
        BLEPeripheralClient client = ConnectionManager.getInstance().getClient(deviceIds[0]);
        if(client != null && client.getClass()== BLEPeripheralClientTimer.class){
            intent = new Intent(this.self(), TimerListActivityRFStar.class);
            intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(this.getDeviceIds())));
            intent.putExtra("DeviceType", deviceType);

        }else {
            intent = new Intent(this.self(), TimerListActivity.class);
            intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(this.getDeviceIds())));
            intent.putExtra("DeviceType", deviceType);
            // Only the general timer list receives the group's minimum version.
            intent.putExtra("MinDeviceVersion", minDeviceVersion);

        }


        TabCCT_BulbActivity.this.self().startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleGuide("TabCCT_BulbActivity");
        if(ConnectionManager.getInstance()!=null){
            loadFirstState();
        }

    }
    private void loadDeviceState(String deviceID) {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, OperationResult<ColorTempDeviceStateInfo>>() {
            @Override
            protected OperationResult<ColorTempDeviceStateInfo> doInBackground(String... params) {
                try {
                    // Pauses half a second before querying; an interrupt just ends the pause
                    // early.
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
                String devID = params[0];
                BLEPeripheralClient client = ConnectionManager.getInstance().getClient(devID);
                if (client != null) {
                    // The colour-temperature query takes only the client, with no timeout
                    // argument.
                    return BleCommands.queryColorTempState(client);
                } else {
                    // With no client for the first device an empty result is returned and passed
                    // through the same code check.
                    return new OperationResult<ColorTempDeviceStateInfo>();
                }
            }

            @Override
            protected void onPostExecute(OperationResult<ColorTempDeviceStateInfo> result) {
                self.dismissProgress();
                // Only code 200 is treated as success; any other code closes the progress
                // indicator and changes nothing else.
                if (result.getCode() == 200) {
                    getHeadView().setShowPower(result.getValue().isPowerOn());
                    applyColorTempState(result.getValue());
                    // Runs only after the fetched state has been applied, and receives the
                    // inherited id array with the type and minimum version from initContent.
                    sendCommands(deviceIds, deviceType, minDeviceVersion);
                }
                super.onPostExecute(result);
            }
        }.execute(new String[]{deviceID});
    }

    private void loadFirstState() {
        // Uses the inherited id array, which must have at least one element.
        loadDeviceState(deviceIds[0]);
    }

    private void applyColorTempState(ColorTempDeviceStateInfo state) {
        //only apply state for CCT fragment
        CctBulbFragment frmCct = (CctBulbFragment) getSupportFragmentManager().findFragmentByTag("TAB_CCT_CCT");
        if (frmCct != null) {
            frmCct.applyDeviceState(state);
        }


    }
}
