/*
 * Single-tab control screen for a group of devices, hosting CoolWhiteFragment. initContent reads
 * the device ids and type from the intent, finds the lowest version among the known devices and
 * passes all of this to the fragment in a bundle. onCreate then queries the first device's state
 * on a background task and shows its power state in the header. The header's main action opens the
 * timer list for the same devices.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.aurora.LEDBlue.R;
import com.oblevik.core.BLEPeripheralClient;

import java.util.ArrayList;
import java.util.Arrays;

public class TabBrightnessActivity extends LEDControlTabFragmentActivityBase {
    TabBrightnessActivity self = this;


    /**
     * Type from the DeviceType extra, 2 when absent, forwarded to the fragment and to the timer
     * list.
     */
    int deviceType = 2;
    /**
     * Starts at 0xff so the loop in initContent can only lower it; if no id resolves to known
     * device info, it stays at 255.
     */
    int minDeviceVersion = 0xff;

    private boolean isFirst = true;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        Intent intent = getIntent();

        ArrayList<String> deviceIds = intent.getStringArrayListExtra("DeviceUniIDs");
        deviceType = intent.getIntExtra("DeviceType", 2);


        ConnectionManager connectionManager = ConnectionManager.getInstance();
        // Keeps the smallest version among devices with known info and ignores ids without info;
        // for example, versions 4 and 2 give 2.
        for (String deviceId : deviceIds) {
            LedDeviceInfo deviceInfo = connectionManager.findDeviceInfo(deviceId);
            if (deviceInfo != null && deviceInfo.getVersion() < minDeviceVersion) {
                minDeviceVersion = deviceInfo.getVersion();
            }
        }

        //最小的设备版本小于3
        if (minDeviceVersion < 3) {
            // A minimum of 2 hides the header's clock button, while a minimum of 3 keeps it.
            getHeadView().hideClockButton();
        }

        Bundle bundle = new Bundle();
        bundle.putStringArrayList("DeviceUniIDs", deviceIds);
        bundle.putInt("DeviceType", deviceType);
        bundle.putInt("MinDeviceVersion", minDeviceVersion);

        bundle.putBoolean("isFirst", isFirst);

        addTab(getString(R.string.TAB_Brightness), "TAB_Brightness", R.drawable.sel_img_tab_cct,
                CoolWhiteFragment.class, bundle);

    }


    @Override
    protected void onHeadMainAction() {
        //进入定时器列表，不是设备列表。
        Intent intent = new Intent(self(), TimerListActivityRFStar.class);
        // getDeviceIds returns an array, so it is wrapped in an ArrayList to go out as a string
        // array list extra.
        intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(getDeviceIds())));
        intent.putExtra("DeviceType", deviceType);

        self().startActivity(intent);
    }

    private void applyState(RGBWDeviceStateInfo stateInfo) {

    }

    private void loadState(String deviceId) {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String, Integer, OperationResult<RGBWDeviceStateInfo>>() {
            OperationResult<RGBWDeviceStateInfo> loadInBackground(String... params) {

                try {
                    // Waits half a second before querying; an interrupt only cuts the wait short.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                String deviceId = params[0];
                BLEPeripheralClient client = ConnectionManager.getInstance().getClient(deviceId);
                if (client != null) {
                    return BleCommands.queryRgbwState(client, 1000);
                } else {
                    return new OperationResult<RGBWDeviceStateInfo>();
                }
            }

            protected void onLoaded(OperationResult<RGBWDeviceStateInfo> result) {
                self.dismissProgress();
                // Only a 200 result updates the header. Any other code, including the result
                // returned when no client exists, just closes the progress dialog.
                if (result.getCode() == 200) {
                    getHeadView().setShowPower(result.getValue().getPower());
                    applyState(result.getValue());
                }
                super.onPostExecute(result);
            }

            @Override
            protected OperationResult<RGBWDeviceStateInfo> doInBackground(String... params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(OperationResult<RGBWDeviceStateInfo> result) {
                onLoaded(result);
            }
        }.execute(deviceId);
    }


    private void loadFirstState() {
        loadState(deviceIds[0]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //　连接服务已初始化
        if (ConnectionManager.getInstance() != null) {
            loadFirstState();
        }

        handleGuide("TabBrightnessActivity");
    }
}
