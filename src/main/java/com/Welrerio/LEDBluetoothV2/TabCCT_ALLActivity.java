/*
 * Builds a three-tab control screen for a group of colour-temperature LEDs and reads the first
 * device's power state when it opens. initContent reads the device ids and type from the launching
 * intent. It finds the lowest version among the devices the connection manager knows and hands ids
 * and type to every tab in one bundle. onCreate then queries the first device over BLE on a
 * background task. The head button opens the timer list for the whole group.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.aurora.LEDBlue.R;
import com.oblevik.core.BLEPeripheralClient;

import java.util.ArrayList;
import java.util.Arrays;

public class TabCCT_ALLActivity extends LEDControlTabFragmentActivityBase {
    TabCCT_ALLActivity self = this;
    private boolean firstLaunch = true;
    /**
     * Type 2 is used when the intent carries no DeviceType extra.
     */
    int deviceType = 2;
    /**
     * Starts at 0xFF so any lower version found in initContent replaces it; if no id has device
     * info it stays 255 and the clock button stays visible.
     */
    int minDeviceVersion = 0xFF;

    public TabCCT_ALLActivity() {
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // 获取设备ID列表，并获取最小设备版本
        ArrayList<String> deviceIds = getIntent().getStringArrayListExtra("DeviceUniIDs");
        deviceType = getIntent().getIntExtra("DeviceType", 2);

        ConnectionManager cm = ConnectionManager.getInstance();
        // The intent is expected to carry the DeviceUniIDs list, since the loop iterates it
        // directly.
        for (String deviceId : deviceIds) {
            LedDeviceInfo info = cm.findDeviceInfo(deviceId);
            // An id with no device info is left out of the minimum.
            if (info != null && info.getVersion() < minDeviceVersion)
                minDeviceVersion = info.getVersion();
        }

        // Example: devices at versions 4 and 2 give a minimum of 2, so the clock button is hidden
        // for the whole group even though one device is newer.
        if (minDeviceVersion < 3) {
            this.getHeadView().hideClockButton();
        }

        // 传递参数
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("DeviceUniIDs", deviceIds);
        bundle.putInt("DeviceType", deviceType);
        bundle.putBoolean("isFirst",firstLaunch);

        // All three tabs receive the same bundle object, so each sees the same ids, type and
        // first-launch flag.
        this.addTab(getString(R.string.TAB_CCT_CCT), "TAB_CCT_CCT", R.drawable.sel_img_tab_cct, CctAllFragment.class, bundle);
        this.addTab(getString(R.string.TAB_RGB_WARM), "TAB_RGB_WARM", R.drawable.sel_img_tab_warm, WarmWhiteFragment.class, bundle);
        this.addTab(getString(R.string.TAB_CCT_COOL), "TAB_CCT_COOL", R.drawable.sel_img_tab_cw, CoolWhiteFragment.class, bundle);
    }
    @Override
    protected void onHeadMainAction() {
        Intent intent = new Intent(this.self(), TimerListActivityRFStar.class);
        // getDeviceIds() supplies the ids here; the list read in initContent is local to that
        // method.
        intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(this.getDeviceIds())));
        intent.putExtra("DeviceType", deviceType);
        TabCCT_ALLActivity.this.self().startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleGuide("TabCCT_ALLActivity");
        if(ConnectionManager.getInstance()!=null){
            loadFirstState();
        }

    }
    private void loadDeviceState(String deviceID) {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, OperationResult<RGBWDeviceStateInfo>>() {
            @Override
            protected OperationResult<RGBWDeviceStateInfo> doInBackground(String... params) {
                // Waits half a second before querying, and an interrupt only shortens the wait;
                // the RGBW query itself is given 1000 as its timeout.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
                String devID = params[0];
                BLEPeripheralClient client = ConnectionManager.getInstance().getClient(devID);
                if (client != null) {
                    return BleCommands.queryRgbwState(client, 1000);
                } else {
                    // A device with no client gets an empty result instead of a query, and
                    // onPostExecute handles it through the same code check.
                    return new OperationResult<RGBWDeviceStateInfo>();
                }
            }

            @Override
            protected void onPostExecute(OperationResult<RGBWDeviceStateInfo> result) {
                self.dismissProgress();
                // Only code 200 counts as success; any other code just closes the progress
                // indicator and leaves the head view unchanged.
                if (result.getCode() == 200) {
                    getHeadView().setShowPower(result.getValue().isPowerOn());
                    applyDeviceState(result.getValue());
                }
                super.onPostExecute(result);
            }
        }.execute(new String[]{deviceID});
    }

    private void loadFirstState() {
        // deviceIds here is the inherited array field, not the local list from initContent, and it
        // must hold at least one id.
        loadDeviceState(deviceIds[0]);
    }

    private void applyDeviceState(RGBWDeviceStateInfo state) {

    }
}
