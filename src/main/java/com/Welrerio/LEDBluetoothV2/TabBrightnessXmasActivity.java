/*
 * Tabbed control screen for device types 225 and 226. initContent picks the function tab by
 * DeviceType, XmasEffectFragment for 225 and XmasSceneFragment for 226, and always adds the music
 * and record tabs. All tabs share one bundle of device ids, type, lowest device version and the
 * first-entry flag. onCreate queries the first device's state in the background; on success it
 * shows power in the header, passes the state to the function fragment and then calls
 * sendCommands. While the record tab is current, key presses open a menu that closes the screen or
 * sends the app to the background.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Model.GVXmasDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheetPopup;
import com.aurora.LEDBlue.R;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;

import java.util.ArrayList;
import java.util.Arrays;

public class TabBrightnessXmasActivity extends LEDControlTabFragmentActivityBase {

    TabBrightnessXmasActivity self = this;

    /**
     * Type from the DeviceType extra, 3 when absent. Only 225 and 226 get a function tab and state
     * updates.
     */
    int deviceType = 3;
    int minDeviceVersion = 0xff;

    //是否第一次进入
    private boolean isFirst = true;

    private void applyState(GVXmasDeviceStateInfo stateInfo) {

        // Both fragment classes use the same TAB_RGB_FUNCTIONS tag passed to addTab, so the type
        // decides which cast applies. A null lookup means the fragment is absent, and the state is
        // dropped.
        if (deviceType == 225) {
            XmasEffectFragment xmasEffectFragment = (XmasEffectFragment) getSupportFragmentManager().findFragmentByTag("TAB_RGB_FUNCTIONS");
            if (xmasEffectFragment != null) {
                xmasEffectFragment.updateState(stateInfo);
            }
        } else if (deviceType == 226){
            XmasSceneFragment xmasSceneFragment = (XmasSceneFragment) getSupportFragmentManager().findFragmentByTag("TAB_RGB_FUNCTIONS");
            if (xmasSceneFragment != null) {
                xmasSceneFragment.updateState(stateInfo);
            }
        }
    }


    private void loadState(final String deviceId) {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String, Integer, OperationResult<GVXmasDeviceStateInfo>>() {
            OperationResult<GVXmasDeviceStateInfo> loadInBackground(String... params) {

                try {
                    // Half-second pause before the query; an interrupt only ends it early.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                String deviceId = params[0];
                BLEPeripheralClient client = ConnectionManager.getInstance().getClient(deviceId);
                if (client != null) {
                    return BleCommands.queryGvXmasState(client, 1000);
                } else {
                    return new OperationResult<GVXmasDeviceStateInfo>();
                }
            }

            protected void onLoaded(OperationResult<GVXmasDeviceStateInfo> result) {

                self.dismissProgress();
                if (result.getCode() == 200) {

                    getHeadView().setShowPower(result.getValue().getPower());

                    applyState(result.getValue());

                    // Runs only after a successful query and after the state is applied, using the
                    // ids, type and minimum version collected in initContent.
                    sendCommands(deviceIds, deviceType, minDeviceVersion);

                }
                super.onPostExecute(result);
            }

            @Override
            protected OperationResult<GVXmasDeviceStateInfo> doInBackground(String... params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(OperationResult<GVXmasDeviceStateInfo> result) {
                onLoaded(result);
            }
        }.execute(deviceId);
    }


    private void loadFirstState() {
        loadState(deviceIds[0]);
    }

    private void showPopupMenu() {
        final ArrayList<com.Welrerio.LEDBluetoothV2.Model.MenuItem> menuItems = new ArrayList<>();

        // Item ids 0 and 1 match the positions handled in onItemSelected.
        menuItems.add(new com.Welrerio.LEDBluetoothV2.Model.MenuItem(0, (String) self.getText(R.string.MicRecord_goList), null));
        menuItems.add(new com.Welrerio.LEDBluetoothV2.Model.MenuItem(1, (String) self.getText(R.string.MicRecord_goBackground), null));

        ActionSheetPopup popup = new ActionSheetPopup(self) {
            @Override
            public void onItemSelected(int position, com.Welrerio.LEDBluetoothV2.Model.MenuItem item) {
                // Position 0 closes this screen. Position 1 launches the home screen in a new task
                // and leaves this activity running in the background.
                if (position == 0) {
                    TabBrightnessXmasActivity.this.finish();
                } else if (position == 1) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    TabBrightnessXmasActivity.this.startActivity(intent);
                }
            }
        };
        popup.setItems(menuItems);
        popup.show(tabContainer);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        Intent intent = getIntent();
        ArrayList<String> deviceIds = intent.getStringArrayListExtra("DeviceUniIDs");
        deviceType = intent.getIntExtra("DeviceType", 3);


        ConnectionManager connectionManager = ConnectionManager.getInstance();
        // Lowers the 0xff starting value to the smallest version among devices with known info; if
        // none is found, it stays at 255.
        for (String deviceId : deviceIds) {
            LedDeviceInfo deviceInfo = connectionManager.findDeviceInfo(deviceId);
            if (deviceInfo != null && deviceInfo.getVersion() < minDeviceVersion) {
                minDeviceVersion = deviceInfo.getVersion();
            }
        }


        Bundle bundle = new Bundle();
        bundle.putStringArrayList("DeviceUniIDs", deviceIds);
        bundle.putInt("DeviceType", deviceType);
        bundle.putInt("MinDeviceVersion", minDeviceVersion);
        bundle.putBoolean("isFirst", isFirst);


        // Any type other than 225 or 226 gets only the music and record tabs.
        if (deviceType == 225) {
            addTab(getString(R.string.TAB_RGB_FUNCTIONS), "TAB_RGB_FUNCTIONS", R.drawable.sel_img_tab_function,
                    XmasEffectFragment.class, bundle);
        } else if (deviceType == 226){
            addTab(getString(R.string.TAB_RGB_FUNCTIONS), "TAB_RGB_FUNCTIONS", R.drawable.sel_img_tab_function,
                    XmasSceneFragment.class, bundle);
        }
        // 音乐效果界面
        addTab(getString(R.string.TAB_RGB_MUSIC), "TAB_RGB_MUSIC", R.drawable.sel_img_tab_music,
                MusicFragment.class, bundle);
        // 录音模式
        addTab(getString(R.string.TAB_RGB_MicRecord), "TAB_RGB_RECORD", R.drawable.sel_img_tab_record,
                RgbRecordFragment.class, bundle);

    }

    @Override
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        // While the record tab is current, any key that reaches this method opens the menu and is
        // consumed. On other tabs the key passes to super.handleKeyDown.
        if (getCurrentTab().equals("TAB_RGB_RECORD")) {
            showPopupMenu();
            return true;
        }
        return super.handleKeyDown(keyCode, event);
    }

    //头部定时器按钮的点击事件
    @Override
    protected void onHeadMainAction() {

        //如果是定时器，采用下面定时器的跳转逻辑。
        Intent intent;
        BLEPeripheralClient client = ConnectionManager.getInstance().getClient(deviceIds[0]);
        // Compares the exact runtime class, so only a client of class BLEPeripheralClientTimer
        // itself, not a subclass, leads to the RFStar timer list. A missing client goes to
        // TimerListActivity, which also receives MinDeviceVersion.
        if (client != null && client.getClass() == BLEPeripheralClientTimer.class) {
            intent = new Intent(self(), TimerListActivityRFStar.class);
            intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(getDeviceIds())));
            intent.putExtra("DeviceType", deviceType);

        } else {
            intent = new Intent(self(), TimerListActivity.class);
            intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(getDeviceIds())));
            intent.putExtra("DeviceType", deviceType);
            intent.putExtra("MinDeviceVersion", minDeviceVersion);
        }
        self().startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guide runs before the connection check, so it appears even when the state query is
        // skipped.
        handleGuide("TabBrightnessXmasActivity");

        //　连接服务没有初始化
        if (ConnectionManager.getInstance() == null) {
            return;
        }

        loadFirstState();
    }
}
