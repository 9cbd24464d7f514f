/*
 * Drives the tabbed control screen for sound bulbs: eight fixed tabs, a state load for the first
 * device and a header menu for timers, FM, call reminders and sound settings. After a successful
 * query the state is kept in deviceStateInfo, shown in the header and colour tab, and sent on with
 * sendCommands. It is then passed to confirmSoundMode, which may ask the user to confirm FM or
 * ring playback. Raw byte commands go to every selected device through
 * ConnectionManager.sendToAll. deviceStateInfo is also handed to the FM screen and replaced by the
 * state that screen returns.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.Welrerio.LEDBluetoothV2.COMM.BulbCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheetPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.SoundVisualizerPopup;
import com.aurora.LEDBlue.R;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;

import java.util.ArrayList;
import java.util.Arrays;

import smb.android.controls.SMBFragmentActivity;

public class TabSoundBulbActivity extends LEDControlTabFragmentActivityBase {
    /**
     * Alias of this, for use inside anonymous classes and listeners.
     */
    TabSoundBulbActivity self = this;
    /**
     * Holds the most recent header menu so dismissMenuPopup can close it; null until
     * onHeadExtraAction first runs.
     */
    private PopupWindow menuPopup;
    /**
     * Fixed device type, not read from the intent here; it goes to the tabs, sendCommands and the
     * timer screen.
     */
    int deviceType = 245;
    /**
     * Starts at 255 so the first known device version becomes the minimum.
     */
    int minVersion = 255;
    /**
     * Latest bulb state, set by a successful query or by the FM screen's result; null until then.
     */
    private RGBCWSpeakerBulbStateInfo deviceStateInfo;
    /**
     * Changed only through setSoundPlaying.
     */
    boolean playing = false;

    /**
     * Takes the RGBW state type; the bulb state from onStateLoaded is passed in as that type.
     */
    private void refreshByStateInfo(RGBWDeviceStateInfo stateInfo)
    {
        AppLog.log("RefreshByStateInfo versin:" + String.valueOf(stateInfo.getVersion()));
        refreshColorsTab(stateInfo);
    }
    /**
     * Only mode 2 (FM message) and mode 3 (ring message) open a confirm dialog; any other mode
     * returns at once with no dialog and no command. On confirm, the matching three-byte command
     * goes to all devices and playing becomes true. On cancel, only mode 3 sets playing to false;
     * mode 2 changes nothing.
     */
    private void confirmSoundMode(int mode) {
        String message = "";
        if (mode == 2){
            message = getString(R.string.sound_play_fm);
        }else if(mode == 3){
            message = getString(R.string.sound_play_ring);
        }else {
            return;
        }
        // The callback runs after this method has returned; it can still read mode because the
        // parameter is effectively final.
        showConfirmDialog("", message, new SMBFragmentActivity.ConfirmCallback(){
            @Override
            public void onResult(boolean result) {
                if (result) {
                    byte[] command;
                    if (mode == 3) {
                        command = new byte[] { 117, 3, 87 };
                        ConnectionManager.getInstance().sendToAll(deviceIds, command);
                        setSoundPlaying(true);
                    }else if(mode == 2){
                        command = new byte[] { -119, 1, -104 };
                        ConnectionManager.getInstance().sendToAll(deviceIds, command);
                        setSoundPlaying(true);
                    }
                } else if (mode == 3) {
                    setSoundPlaying(false);
                }
            }
        });
    }
    /**
     * Keeps the loading view and the playing flag opposite: while playing the loading view is off,
     * and when playing stops it is back on.
     */
    private void setSoundPlaying(boolean playing) {
        this.playing = playing;
        setLoadingVisible(!playing);
    }
    /**
     * Finds the colour tab by its tag; does nothing while that fragment does not exist yet.
     */
    private void refreshColorsTab(RGBWDeviceStateInfo stateInfo)
    {
        ColorTabFragment tab = (ColorTabFragment) getSupportFragmentManager().findFragmentByTag("TAB_RGB_COLORS");
        if (tab != null) {
            tab.applyDeviceState(stateInfo);
        }
    }
    /**
     * Same flow as a plain state load, but with a 5000 timeout and the bulb state type. On
     * success, commands are sent immediately rather than after a delay.
     */
    private void loadDeviceState(final String uniId)
    {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String, Integer, OperationResult<RGBCWSpeakerBulbStateInfo>>()
        {
            protected OperationResult<RGBCWSpeakerBulbStateInfo> queryState(String... params)
            {
                // Half-second pause before the query; an interruption is ignored and the query
                // still runs.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                String deviceId = params[0];
                BLEPeripheralClient client = ConnectionManager.getInstance().getClient(deviceId);
                // With no client for this id, an empty OperationResult is returned and no query is
                // sent.
                if (client != null) {
                    return BulbCommands.queryStateInfo(client, 5000);
                }
                return new OperationResult<RGBCWSpeakerBulbStateInfo>();
            }
            protected void onStateLoaded(OperationResult<RGBCWSpeakerBulbStateInfo> result)
            {
                self.dismissProgress();
                // On code 200 the state is stored, shown and sent, and then confirmSoundMode may
                // open a dialog for the device's current sound mode. Any other code only dismisses
                // the indicator.
                if (result.getCode() == 200) {
                    deviceStateInfo = result.getValue();
                    setDeviceState(deviceStateInfo);
                    getHeadView().setShowPower(deviceStateInfo.isPowerOn());
                    refreshByStateInfo(deviceStateInfo);
                    sendCommands(deviceIds, deviceType, minVersion);
                    confirmSoundMode(deviceStateInfo.getSoundMode());
                }
            }
            @Override
            protected OperationResult<RGBCWSpeakerBulbStateInfo> doInBackground(String... params) {
                return queryState(params);
            }
            @Override
            protected void onPostExecute(OperationResult<RGBCWSpeakerBulbStateInfo> params) {
                onStateLoaded(params);
            }
        }.execute(uniId);
    }

    /**
     * Does nothing before the first menu popup has been built.
     */
    private void dismissMenuPopup() {
        if(menuPopup != null){
            menuPopup.dismiss();
        }
    }
    /**
     * Only the first selected device is queried, and the list must not be empty.
     */
    private void loadFirstState() {
        loadDeviceState(deviceIds[0]);
    }
    /**
     * Item 0 finishes this activity. Item 1 launches the home screen, leaving the activity running
     * in the background.
     */
    private void showExitMenu() {
        ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
        menuItems.add(new MenuItem(0, self.getString(R.string.MicRecord_goList), null));
        menuItems.add(new MenuItem(1, self.getString(R.string.MicRecord_goBackground), null));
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

    /**
     * The loading indicator goes up before the popup opens and is dismissed when the popup reports
     * onStateQueried. The two power commands differ only in the middle byte: 1 when switching on
     * and 0 when switching off.
     */
    private void showSoundSettings()
    {
        SoundVisualizerPopup soundVP = new SoundVisualizerPopup(self, deviceIds) {
            @Override
            public void onPowerChanged(boolean powerOn) {
                byte[] command;
                if (powerOn) {
                    command = new byte[] { 114, 1, 39 };
                } else {
                    command = new byte[] { 114, 0, 39 };
                }
                ConnectionManager.getInstance().sendToAll(deviceIds, command);
            }

            @Override
            public void onStateQueried() {
                dismissProgress();
            }
        };
        showProgress(getString(R.string.txt_Loading));
        soundVP.show(tabContainer, Gravity.CENTER, 0, 0);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        ArrayList<String> deviceIDs = getIntent().getStringArrayListExtra("DeviceUniIDs");

        ConnectionManager connMgr = ConnectionManager.getInstance();
        // Lowest version among devices with known info; stays 255 when none has info.
        for (String iDeviceID : deviceIds) {
            LedDeviceInfo info = connMgr.findDeviceInfo(iDeviceID);
            if (info != null && info.getVersion() < minVersion) {
                minVersion = info.getVersion();
            }
        }
        // Unlike a type check, this hides the clock button whenever any device is below version 3.
        if (minVersion < 3) {
            getHeadView().hideClockButton();
        }
        // One bundle is shared by all eight tabs, which are added in a fixed order with no
        // conditions.
        final Bundle bundle = new Bundle();
        bundle.putStringArrayList("DeviceUniIDs", deviceIDs);
        bundle.putInt("DeviceType", deviceType);
        bundle.putInt("MinDeviceVersion", minVersion);
        bundle.putString("actName", "TabRGBWActivity");
        // This tag must match the lookup in refreshColorsTab.
        addTab(getString(R.string.TAB_RGB_COLORS), "TAB_RGB_COLORS", R.drawable.sel_img_tab_color, ColorTabFragment.class, bundle);
        addTab(getString(R.string.TAB_CCT_CCT), "TAB_CCT_CCT", R.drawable.sel_img_tab_cct, CctBulbFragment.class, bundle);
        addTab(getString(R.string.TAB_RGB_FUNCTIONS), "TAB_RGB_FUNCTIONS", R.drawable.sel_img_tab_function, FunctionsFragment.class, bundle);
        addTab(getString(R.string.TAB_RGB_MUSIC), "TAB_RGB_MUSIC", R.drawable.sel_img_tab_music, MusicFragment.class, bundle);

        addTab(getString(R.string.TAB_RGB_CUSTOMS), "TAB_RGB_CUSTOMS", R.drawable.sel_img_tab_custom, CustomModeListFragment.class, bundle);

        // handleKeyDown compares the current tab against this tag.
        addTab(getString(R.string.TAB_RGB_MicRecord), "TAB_RGB_RECORD", R.drawable.sel_img_tab_record, RgbRecordFragment.class, bundle);
        addTab(getString(R.string.TAB_RGB_Camera), "TAB_RGB_CAMERA", R.drawable.sel_img_tab_camera, CameraColorFragment.class, bundle);
        addTab(getString(R.string.TAB_RGB_Scene), "TAB_RGB_SCENE", R.drawable.sel_img_tab_scene, SceneFragment.class, bundle);
    }

    @Override
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        // While the record tab is showing, every key opens the exit menu and is consumed.
        if (getCurrentTab().equals("TAB_RGB_RECORD")) {
            showExitMenu();
            return true;
        }
        return super.handleKeyDown(keyCode, event);
    }
    @Override
    protected void onHeadMainAction()
    {
        // TimerListActivityRFStar is used only when the first client's exact class is
        // BLEPeripheralClientTimer, and it gets ids and type. Otherwise TimerListActivity gets the
        // minimum version as well.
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
        }

        self().startActivity(intent);
    }

    @Override
    protected void onHeadExtraAction()
    {
        // A new menu view and popup are built on each call, replacing menuPopup. All four items
        // share menuClickListener. With a background set and outside touch enabled, the popup
        // closes when touched outside, and it shows 8 pixels below the header's more view.
        View menuView = getLayoutInflater().inflate(R.layout.soundbulb_menu, null);
        menuPopup = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        menuView.findViewById(R.id.head_more_tvTimer).setOnClickListener(menuClickListener);
        menuView.findViewById(R.id.head_more_tvStartFM).setOnClickListener(menuClickListener);
        menuView.findViewById(R.id.head_more_tvStartCallsReminded).setOnClickListener(menuClickListener);
        menuView.findViewById(R.id.head_more_tvStartSoundSetting).setOnClickListener(menuClickListener);
        menuPopup.setBackgroundDrawable(self.getResources().getDrawable(R.drawable.bg_style_corner_popwin));
        menuPopup.setOutsideTouchable(true);
        menuPopup.setFocusable(true);
        menuPopup.showAsDropDown(getHeadView().getMoreView(), 0, 8);
    }
    @Override
    protected void onFloatingClick() {
        // The floating button always goes through the ring confirmation (mode 3).
        confirmSoundMode(3);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 12, the FM screen, with result code 1 is handled; a non-null state in
        // the result replaces deviceStateInfo.
        if ((requestCode == 12) && (resultCode == 1)) {
            RGBCWSpeakerBulbStateInfo devStateInfo = (RGBCWSpeakerBulbStateInfo)data.getSerializableExtra("DeviceUniIDs");
            if (devStateInfo != null) {
                this.deviceStateInfo = devStateInfo;
            }
        }
    }
    /**
     * Closes the menu first, then dispatches on the clicked view's id. The timer item reuses
     * onHeadMainAction. FM starts with request code 12 and the current state. Call reminders use
     * request code 13, which onActivityResult does not act on.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Intent intent;
            dismissMenuPopup();
            switch (view.getId())
            {
                case R.id.head_more_tvTimer:
                    onHeadMainAction();
                    break;
                case R.id.head_more_tvStartFM:
                    intent = new Intent(self, FMRadioActivity.class);
                    intent.putExtra("DeviceUniIDs", getDeviceIds());
                    intent.putExtra("DevStateInfo", deviceStateInfo);
                    // Request code 12 must match the check in onActivityResult so the returned
                    // state is picked up.
                    self.startActivityForResult(intent, 12);
                    break;
                case R.id.head_more_tvStartCallsReminded:
                        intent = new Intent(self, CallsRemindedActivity.class);
                        intent.putExtra("DeviceUniIDs", getDeviceIds());
                        self.startActivityForResult(intent, 13);
                    break;
                case R.id.head_more_tvStartSoundSetting:
                    showSoundSettings();
                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Head view changes come after base setup: the clock button is always hidden here and the
        // more button is shown.
        if (getHeadView() != null) {
            getHeadView().hideClockButton();
            getHeadView().setMoreButtonVisible(true);
        }
        handleGuide("TabSoundBulbActivity");
        // The state load is skipped when ConnectionManager has no instance.
        if (ConnectionManager.getInstance() != null) {
            loadFirstState();
        }
    }
}
