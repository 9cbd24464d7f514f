/*
 * Builds the tabbed control screen for the LED devices named in the launching intent, then reads
 * the first device's state and shows it in the header and the colour tab. initContent takes the
 * lowest firmware version among devices with known info and gives every tab the same argument
 * bundle. The tab list depends on the device type and on whether any selected device passes the
 * old-device test. onCreate runs the base setup and then loadFirstState, which reads deviceIds[0],
 * so at least one id must be present by then. After a successful query, sendCommands runs half a
 * second later with the device type and minimum version.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheetPopup;
import com.aurora.LEDBlue.R;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Arrays;

public class TabRGBWActivity extends LEDControlTabFragmentActivityBase {
    /**
     * Alias of this, for use inside anonymous classes, where this would name the inner object.
     */
    TabRGBWActivity self = this;
    /**
     * Defaults to 20 and is replaced in initContent by the DeviceType intent extra when it is
     * present; it then goes to the tabs, to sendCommands and to the timer screen.
     */
    int deviceType = 20;
    /**
     * Starts at 255 so the first known device version becomes the minimum; it stays 255 when no
     * selected device has device info.
     */
    int minVersion = 255;

    private void refreshByStateInfo(RGBWDeviceStateInfo stateInfo)
    {
        AppLog.log("RefreshByStateInfo versin:" + String.valueOf(stateInfo.getVersion()));
        refreshColorsTab(stateInfo);
    }
    /**
     * Finds the colour tab by the tag it was added with in initContent; does nothing while that
     * fragment does not exist yet.
     */
    private void refreshColorsTab(RGBWDeviceStateInfo stateInfo)
    {
        ColorTabFragment tab = (ColorTabFragment) getSupportFragmentManager().findFragmentByTag("TAB_RGB_COLORS");
        if (tab != null) {
            tab.applyDeviceState(stateInfo);
        }
    }
    /**
     * Shows a loading indicator and queries the device state off the UI thread; onStateLoaded then
     * runs on the UI thread and dismisses the indicator whatever the outcome.
     */
    private void loadDeviceState(final String uniId)
    {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String, Integer, OperationResult<RGBWDeviceStateInfo>>()
        {
            protected OperationResult<RGBWDeviceStateInfo> queryState(String... params)
            {
                try {
                    // Half-second pause before the query; an interruption is only logged and the
                    // query still runs.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }

                String deviceId = params[0];
                BLEPeripheralClient client = ConnectionManager.getInstance().getClient(deviceId);
                // With no client registered for this id, an empty OperationResult is returned and
                // no query is sent.
                if (client != null) {
                    return BleCommands.queryRgbwState(client, 1000);
                }
                return new OperationResult<RGBWDeviceStateInfo>();
            }
            protected void onStateLoaded(OperationResult<RGBWDeviceStateInfo> result) {
                self.dismissProgress();
                // Only code 200 applies the state; any other result just leaves the indicator
                // dismissed and the screen unchanged.
                if (result.getCode() == 200) {
                    // The state is stored in the base class before the header power indicator and
                    // the colour tab are updated from it.
                    setDeviceState(result.getValue());
                    getHeadView().setShowPower(result.getValue().isPowerOn());
                    refreshByStateInfo(result.getValue());
                    // The Handler is created here in onPostExecute, so the delayed sendCommands
                    // also runs on the UI thread, 500 ms after the state is applied.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendCommands(deviceIds, deviceType, minVersion);
                        }
                    }, 500);
                }
                super.onPostExecute(result);
            }
            @Override
            protected OperationResult<RGBWDeviceStateInfo> doInBackground(String... params) {
                return queryState(params);
            }
            @Override
            protected void onPostExecute(OperationResult<RGBWDeviceStateInfo> params) {
                onStateLoaded(params);
            }
        }.execute(uniId);
    }

    /**
     * Returns true as soon as one selected device has info whose name starts with the prefix in
     * the code, whose version is at most 8 and whose device type is 21. Devices without info are
     * skipped. For example, a matching name with version 8 and type 21 gives true; the same device
     * with version 9 gives false.
     */
    private boolean hasOldLedBleDevice() {
        String[] ids;
        int count = (ids = getDeviceIds()).length;
        for (int i = 0; i < count; i++) {
            String deviceId = ids[i];
            ConnectionManager manager = ConnectionManager.getInstance();
            LedDeviceInfo info = manager.findDeviceInfo(deviceId);
            if (info != null && (info.getDeviceName().startsWith("LEDBLE")) &&
                    (info.getVersion() <= 8) &&
                    (info.getDeviceType() == 21)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Only the first selected device is queried, and the list must not be empty.
     */
    private void loadFirstState() {
        loadDeviceState(deviceIds[0]);
    }
    /**
     * Item 0 finishes this activity. Item 1 launches the home screen, which puts the app in the
     * background without finishing the activity.
     */
    private void showExitMenu() {
        ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
        menuItems.add(new MenuItem(0, (String)self.getText(R.string.MicRecord_goList), null));
        menuItems.add(new MenuItem(1, (String)self.getText(R.string.MicRecord_goBackground), null));
        ActionSheetPopup actionSheetPopup = new ActionSheetPopup(self) {
            @Override
            public void onItemSelected(int pos, MenuItem item) {
                if (pos == 0) {
                    finish();
                } else if (pos == 1) {
                    Intent home = new Intent("android.intent.action.MAIN");
                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    home.addCategory("android.intent.category.HOME");
                    startActivity(home);
                }
            }
        };
        actionSheetPopup.setItems(menuItems);
        actionSheetPopup.show(tabContainer);

    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // A missing extra becomes an empty list, so the version loop and the tab bundle never get
        // null.
        ArrayList<String> deviceIDs = getIntent().getStringArrayListExtra("DeviceUniIDs");
        if (deviceIDs == null) deviceIDs = new ArrayList<String>();
        deviceType = getIntent().getIntExtra("DeviceType", deviceType);

        ConnectionManager connMgr = ConnectionManager.getInstance();
        // Example: versions 5 and 2 plus one device with no info give a minimum of 2.
        for (String iDeviceID : deviceIDs) {
            LedDeviceInfo info = connMgr.findDeviceInfo(iDeviceID);
            if (info != null) {
                if (info.getVersion() < minVersion) {
                    minVersion = info.getVersion();
                }
            }
        }

        // The clock button is hidden only when the device type is 3 and some device is below
        // version 3.
        if ((deviceType == 3) && (minVersion < 3)) {
            getHeadView().hideClockButton();
        }
        // One bundle is shared by every tab, so each fragment gets the same ids, type, minimum
        // version and wiring data.
        final Bundle bundle = new Bundle();
        bundle.putStringArrayList("DeviceUniIDs", deviceIDs);
        bundle.putInt("DeviceType", deviceType);
        bundle.putInt("MinDeviceVersion", minVersion);
        bundle.putString("actName", "TabRGBWActivity");
        bundle.putSerializable("WiringStruct", getWiringStruct());
        // This tag must match the lookup in refreshColorsTab.
        addTab(getString(R.string.TAB_RGB_COLORS), "TAB_RGB_COLORS", R.drawable.sel_img_tab_color, ColorTabFragment.class, bundle);

        // The second tab uses the warm-white fragment by default; device type 36 swaps in the
        // brightness fragment but keeps the same title and tag.
        Class warmTab = WarmWhiteFluxFragment.class;
        String warmTabName = getString(R.string.TAB_RGB_WARM);
        String warmTabKey = "TAB_RGB_WARM";
        if (deviceType == 36) {
            warmTab = BrightnessFragment.class;
            warmTabName = getString(R.string.TAB_RGB_WARM);
            warmTabKey = "TAB_RGB_WARM";
        }
        addTab(warmTabName, warmTabKey, R.drawable.sel_img_tab_warm, warmTab, bundle);
        addTab(getString(R.string.TAB_RGB_FUNCTIONS), "TAB_RGB_FUNCTIONS", R.drawable.sel_img_tab_function, FunctionsFragment.class, bundle);
        addTab(getString(R.string.TAB_RGB_MUSIC), "TAB_RGB_MUSIC", R.drawable.sel_img_tab_music, MusicFragment.class, bundle);
        // The customs tab is left out when any selected device passes the old-device test.
        if (!hasOldLedBleDevice()) {
            addTab(getString(R.string.TAB_RGB_CUSTOMS), "TAB_RGB_CUSTOMS", R.drawable.sel_img_tab_custom, CustomModeListFragment.class, bundle);
        }
        // handleKeyDown compares the current tab against this tag.
        addTab(getString(R.string.TAB_RGB_MicRecord), "TAB_RGB_RECORD", R.drawable.sel_img_tab_record, RgbRecordFragment.class, bundle);
        addTab(getString(R.string.TAB_RGB_Camera), "TAB_RGB_CAMERA", R.drawable.sel_img_tab_camera, CameraColorFragment.class, bundle);
        addTab(getString(R.string.TAB_RGB_Scene), "TAB_RGB_SCENE", R.drawable.sel_img_tab_scene, SceneFragment.class, bundle);
    }

    @Override
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        // While the record tab is showing, every key opens the exit menu and is consumed; on other
        // tabs the base class decides.
        if (getCurrentTab().equals("TAB_RGB_RECORD")) {
            showExitMenu();
            return true;
        }
        return super.handleKeyDown(keyCode, event);
    }

    @Override
    protected void onHeadMainAction()
    {
        // The timer screen depends on the exact class of the first device's client. Because
        // getClass is compared, subclasses of BLEPeripheralClientTimer take the else branch. The
        // TimerListActivityRFStar branch passes only the ids and type. TimerListActivity also gets
        // the minimum version and the wiring data.
        Intent intent;
        ConnectionManager connMgr = ConnectionManager.getInstance();
        BLEPeripheralClient client = connMgr.getClient(deviceIds[0]);
        if (client != null && client.getClass() == BLEPeripheralClientTimer.class) {
            intent = new Intent(self(), TimerListActivityRFStar.class);
            intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(getDeviceIds())));
            intent.putExtra("DeviceType", deviceType);
        } else {
            intent = new Intent(self(), TimerListActivity.class);
            intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(getDeviceIds())));
            intent.putExtra("DeviceType", deviceType);
            intent.putExtra("MinDeviceVersion", minVersion);
            intent.putExtra("WiringStruct", getWiringStruct());
        }
        self().startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Base setup runs first, then the guide for this screen, then the state load.
        AppLog.log("TabRGBWActivity onCreate");
        super.onCreate(savedInstanceState);
        this.handleGuide("TabRGBWActivity");
        loadFirstState();
    }
}
