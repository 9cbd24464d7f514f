/*
 * Builds the tabbed control screen for RGB devices and syncs it with the first device when it
 * opens. initContent reads ids and type from the intent and works out the lowest known device
 * version. Type 227 gets its own colours fragment and a five-tab order without the camera tab;
 * every other type gets six tabs. All tabs share one bundle carrying ids, type, minimum version, a
 * first-launch flag and the wiring struct. onCreate queries the first device's RGBW state in the
 * background. On success it sets the power indicator, hands the state to whichever colours
 * fragment was added and calls sendCommands for the group. While the record tab is showing, a key
 * press opens a menu that either leaves the screen or sends the app to the home screen.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheetPopup;
import com.aurora.LEDBlue.R;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;

import java.util.ArrayList;
import java.util.Arrays;

public class TabRGBActivity extends LEDControlTabFragmentActivityBase {
    TabRGBActivity self = this;
    /**
     * Never changed in this class, so every tab's bundle carries true.
     */
    private boolean firstLaunch = true;
    /**
     * Default type 3 is also what initContent uses when the intent has no DeviceType extra.
     */
    int deviceType = 3;
    /**
     * Starts at 0xFF so any lower known version replaces it; ids without device info leave it
     * untouched.
     */
    int minDeviceVersion = 0xFF;

    public TabRGBActivity() {
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // 获取设备ID列表，并获取最小设备版本
        ArrayList<String> deviceIds = getIntent().getStringArrayListExtra("DeviceUniIDs");
        deviceType = getIntent().getIntExtra("DeviceType", 3);

        ConnectionManager cm = ConnectionManager.getInstance();
        for (String deviceId : deviceIds) {
            LedDeviceInfo info = cm.findDeviceInfo(deviceId);
            if (info != null && info.getVersion() < minDeviceVersion)
                minDeviceVersion = info.getVersion();
        }

        // Type 35 always hides the clock button, while type 3 hides it only when the minimum
        // version is below 3; other types keep it. Example: type 3 with versions 4 and 2 gives a
        // minimum of 2 and hides it.
        if ((deviceType == 3 && minDeviceVersion < 3) || deviceType == 35)
            this.getHeadView().hideClockButton();

        // 传递参数
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("DeviceUniIDs", deviceIds);
        bundle.putInt("DeviceType", deviceType);
        // Unlike the colour-temperature screens, the tabs here also get the minimum version and
        // the wiring struct.
        bundle.putInt("MinDeviceVersion", minDeviceVersion);
        bundle.putBoolean("isFirst",firstLaunch);
        bundle.putSerializable("WiringStruct", this.getWiringStruct());

        // Type 227 swaps the colours fragment, moves the record tab before the music tab and adds
        // no camera tab. Both layouts use the tag TAB_RGB_COLORS for the colours tab, so
        // applyRgbState must check which class it holds.
        if(deviceType==227){
            this.addTab(getString(R.string.TAB_RGB_COLORS), "TAB_RGB_COLORS", R.drawable.sel_img_tab_color, LEDRGBFragmentForGVRGB.class, bundle);
            this.addTab(getString(R.string.TAB_RGB_FUNCTIONS), "TAB_RGB_FUNCTIONS", R.drawable.sel_img_tab_function, FunctionsFragment.class, bundle);
            this.addTab(getString(R.string.TAB_RGB_MicRecord), "TAB_RGB_RECORD", R.drawable.sel_img_tab_record, RgbRecordFragment.class, bundle);
            this.addTab(getString(R.string.TAB_RGB_CUSTOMS), "TAB_RGB_CUSTOMS", R.drawable.sel_img_tab_custom, CustomModeListFragment.class, bundle);
            this.addTab(getString(R.string.TAB_RGB_MUSIC), "TAB_RGB_MUSIC", R.drawable.sel_img_tab_music, MusicFragment.class, bundle);
        }else {
            this.addTab(getString(R.string.TAB_RGB_COLORS), "TAB_RGB_COLORS", R.drawable.sel_img_tab_color, ColorTabFragment.class, bundle);
            this.addTab(getString(R.string.TAB_RGB_FUNCTIONS), "TAB_RGB_FUNCTIONS", R.drawable.sel_img_tab_function, FunctionsFragment.class, bundle);
            this.addTab(getString(R.string.TAB_RGB_MUSIC), "TAB_RGB_MUSIC", R.drawable.sel_img_tab_music, MusicFragment.class, bundle);
            this.addTab(getString(R.string.TAB_RGB_CUSTOMS), "TAB_RGB_CUSTOMS", R.drawable.sel_img_tab_custom, CustomModeListFragment.class, bundle);
            this.addTab(getString(R.string.TAB_RGB_MicRecord), "TAB_RGB_RECORD", R.drawable.sel_img_tab_record, RgbRecordFragment.class, bundle);
            this.addTab(getString(R.string.TAB_RGB_Camera), "TAB_RGB_CAMERA", R.drawable.sel_img_tab_camera, CameraColorFragment.class, bundle);
        }


    }
    @Override
    protected void onHeadMainAction() {
        Intent intent;
        // Only the exact timer client class opens the RF timer list; a first device with no client
        // opens the general one.
        BLEPeripheralClient client = ConnectionManager.getInstance().getClient(deviceIds[0]);
        if(client != null && client.getClass()==BLEPeripheralClientTimer.class){
            intent = new Intent(this.self(), TimerListActivityRFStar.class);
            intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(this.getDeviceIds())));
            intent.putExtra("DeviceType", deviceType);

        }else{
            // The general timer list also gets the minimum version and the wiring struct, which
            // the RF timer list does not.
            intent = new Intent(this.self(), TimerListActivity.class);
            intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(this.getDeviceIds())));
            intent.putExtra("DeviceType", deviceType);
            intent.putExtra("MinDeviceVersion", minDeviceVersion);
            intent.putExtra("WiringStruct", this.getWiringStruct());
        }

        TabRGBActivity.this.self().startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleGuide("TabRGBActivity");
        if(ConnectionManager.getInstance()!=null){
            loadFirstState();
        }

    }
    private void loadDeviceState(String deviceID) {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, OperationResult<RGBWDeviceStateInfo>>() {
            @Override
            protected OperationResult<RGBWDeviceStateInfo> doInBackground(String... params) {
                // Waits half a second before the query; an interrupt only cuts the wait short.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
                String devID = params[0];
                BLEPeripheralClient client = ConnectionManager.getInstance().getClient(devID);
                if (client != null) {
                    // Queries the RGBW state with 1000 as the timeout; a missing client gives an
                    // empty result instead.
                    return BleCommands.queryRgbwState(client, 1000);
                } else {
                    return new OperationResult<RGBWDeviceStateInfo>();
                }
            }

            @Override
            protected void onPostExecute(OperationResult<RGBWDeviceStateInfo> result) {
                self.dismissProgress();
                // Only code 200 counts as success; any other code closes the progress indicator
                // and leaves the head view and tabs alone.
                if (result.getCode() == 200) {
                    getHeadView().setShowPower(result.getValue().isPowerOn());
                    applyRgbState(result.getValue());
                    // Sent only after the fetched state has been applied, to the inherited id
                    // array with the type and minimum version from initContent.
                    sendCommands(deviceIds, deviceType, minDeviceVersion);
                }
                super.onPostExecute(result);
            }
        }.execute(new String[]{deviceID});
    }

    private void loadFirstState() {
        // Requires the inherited id array to hold at least one id.
        loadDeviceState(deviceIds[0]);
    }

    private void applyRgbState(RGBWDeviceStateInfo state) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("TAB_RGB_COLORS");
        // Exact class checks pick the fragment that initContent added for this device type; a
        // missing fragment, or any other class under this tag, leaves the state unapplied.
        if(fragment!=null&& fragment.getClass()== ColorTabFragment.class) {
            ColorTabFragment frmColors = (ColorTabFragment) fragment;
            frmColors.applyDeviceState(state);
        }else if(fragment!=null&& fragment.getClass()== LEDRGBFragmentForGVRGB.class) {
            LEDRGBFragmentForGVRGB frmColors = (LEDRGBFragmentForGVRGB) fragment;
            frmColors.applyDeviceState(state);
        }
    }
    @Override
    protected boolean handleKeyDown(int keyCode, KeyEvent keyEvent) {
        // 查看当前tab
        if(getCurrentTab().equals("TAB_RGB_RECORD")){
            showPopupMenu();
            return true;
        }
        return super.handleKeyDown(keyCode, keyEvent);
    }
    private void showPopupMenu() {
        ArrayList<MenuItem> menuItems = new ArrayList<>();
        // Menu indexes are fixed: 0 leaves this screen and 1 sends the app to the background.
        menuItems.add(new MenuItem(0, (String) self.getText(R.string.MicRecord_goList), null));
        menuItems.add(new MenuItem(1, (String) self.getText(R.string.MicRecord_goBackground), null));
        ActionSheetPopup sheet = new ActionSheetPopup(self) {
            @Override
            public void onItemSelected(int index, MenuItem menuItem) {
                if (index == 0) {
                    // Finishing closes only this screen and returns to the one below it in the
                    // back stack.
                    TabRGBActivity.this.finish();//返回
                }else if(index == 1){//返回主界面
                    // Starting the home-screen intent puts the app in the background without
                    // finishing this activity, so the record tab can keep running.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    TabRGBActivity.this.startActivity(intent);
                }
            }
        };
        sheet.setItems(menuItems);
        // The popup is shown over tabContainer.
        sheet.show(tabContainer);
    }

}
