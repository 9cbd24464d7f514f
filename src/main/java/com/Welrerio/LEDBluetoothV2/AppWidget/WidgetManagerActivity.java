/*
 * Lets the user pick up to four added LED devices and a display name for one widget, then stores
 * the choice and redraws the widget. onCreate reads the widget id, presets a cancel result and
 * starts Bluetooth. If the adapter is off, it asks the user to enable it and resumes in
 * onActivityResult under request code 2. Once Bluetooth is on, it starts a ConnectionManager scan
 * and observes it. It also loads the widget's stored names into selectedDevices, with a copy in
 * savedDevices, and starts a one-shot timer that replaces the loading view. Each observer update
 * rebuilds the sorted list; Confirm validates and saves.
 */
package com.Welrerio.LEDBluetoothV2.AppWidget;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Common.PrefsStore;
import com.Welrerio.LEDBluetoothV2.Data.WidgetConfigUtils;
import com.Welrerio.LEDBluetoothV2.adapter.DeviceSelectAdapter;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import smb.android.controls.SMBActivityBase;

public class WidgetManagerActivity extends SMBActivityBase implements View.OnClickListener, Observer {
    WidgetManagerActivity self = this;
    private DeviceSelectAdapter deviceAdapter;
    private EditText etRename;
    private TextView tvNoDevice;
    private ListView listView;
    private View layoutLoading;
    private TextView tvCountOut;
    /**
     * Stays 0 when the launching intent has no extras, and becomes -1 when the extras lack the
     * key.
     */
    private int appWidgetId;
    private Timer timer;
    /**
     * Holds names, not device objects. It is passed to every DeviceSelectAdapter and edited by
     * setDeviceChecked. It may briefly hold more than four names, or names not currently listed;
     * Confirm handles both cases.
     */
    private ArrayList<String> selectedDevices = new ArrayList<>();
    /**
     * The stored names as loaded when scanning began, kept so that Cancel can write them back.
     */
    private ArrayList<String> savedDevices = new ArrayList<>();
    private ArrayList<LedDeviceInfo> devices = new ArrayList<>();
    /**
     * Names of the listed devices in scan order. It is used only for membership tests on Confirm,
     * so its order doesn't matter.
     */
    private ArrayList<String> deviceNames = new ArrayList<>();
    /**
     * Starts true and is recomputed on each refresh; the loading timer reads it to choose between
     * the list and the hint.
     */
    private boolean noDevices = true;
    boolean flag = false;

    /**
     * Orders devices with String.compareTo, which is case-sensitive: "Zed" sorts before "alpha"
     * because uppercase letters have lower code points.
     */
    public class DeviceNameComparator implements Comparator {
        public int compareByName(LedDeviceInfo ledDeviceInfo, LedDeviceInfo ledDeviceInfo2) {
            return ledDeviceInfo.getDeviceName().compareTo(ledDeviceInfo2.getDeviceName());
        }

        @Override
        public int compare(Object obj, Object obj2) {
            return compareByName((LedDeviceInfo) obj, (LedDeviceInfo) obj2);
        }
    }

    @Override
    public void onClick(View view) {
        int index;
        switch (view.getId()) {
            case R.id.activity_widget_update_btnCancel:
                // Storage is written only on Confirm, so Cancel rewrites the list that was loaded
                // at startup. When no devices were stored, nothing is written.
                if (this.savedDevices.size() > 0) {
                    WidgetConfigUtils.removeWidgetDevices(this.appWidgetId, this.self);
                    WidgetConfigUtils.saveWidgetDevices(this.appWidgetId, this.savedDevices, this.self);
                    this.savedDevices.clear();
                }
                finish();
                return;
            case R.id.activity_widget_update_btnConfirm:
                // Drops selected names that are no longer listed. The index advances only when
                // nothing was removed, because remove shifts later items left. For selected [A, B,
                // C] and listed [A, C]: A stays at 0, B at 1 is removed, and C, now at 1, is
                // checked and kept.
                index = 0;
                while (index < this.selectedDevices.size()) {
                    if (!this.deviceNames.contains(this.selectedDevices.get(index))) {
                        this.selectedDevices.remove(index);
                    } else {
                        index++;
                    }
                }
                // A widget controls at most four devices
                if (this.selectedDevices.size() <= 4) {
                    // Removing the old list before saving leaves the widget with exactly the new
                    // selection.
                    WidgetConfigUtils.removeWidgetDevices(this.appWidgetId, this.self);
                    WidgetConfigUtils.saveWidgetDevices(this.appWidgetId, this.selectedDevices, this.self);
                    String name = this.etRename.getText().toString();
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.self);
                    RemoteViews remoteViews = new RemoteViews(this.self.getPackageName(), R.layout.widget_layout_main);
                    remoteViews.setOnClickPendingIntent(R.id.widget_layout_main_btnOff, ExampleAppWidgetProvider.createActionIntent(this.self, "action.widget.PowerOff", this.appWidgetId));
                    remoteViews.setOnClickPendingIntent(R.id.widget_layout_main_btnOn, ExampleAppWidgetProvider.createActionIntent(this.self, "action.widget.PowerOn", this.appWidgetId));
                    remoteViews.setOnClickPendingIntent(R.id.widget_layout_main_btnSet, ExampleAppWidgetProvider.createSettingsIntent(this.self, this.appWidgetId));
                    // An empty field leaves the stored name unchanged, and the new layout shows
                    // its default name text.
                    if (!name.equals("")) {
                        remoteViews.setTextViewText(R.id.widget_layout_main_tvName, name);
                        PrefsStore.getInstance().setWidgetName(this.appWidgetId, name);
                    }
                    appWidgetManager.updateAppWidget(this.appWidgetId, remoteViews);
                    Intent intent = new Intent();
                    intent.putExtra("appWidgetId", this.appWidgetId);
                    // The launcher needs this result with the widget id to keep a
                    // newly added widget.
                    setResult(RESULT_OK, intent);
                    this.self.finish();
                    return;
                }
                // With more than four, the warning shows and the screen stays open. Storage is
                // untouched, though names no longer listed were already pruned from
                // selectedDevices.
                this.tvCountOut.setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.appWidgetId = extras.getInt("appWidgetId", -1);
        }
        // Leaving the screen any way other than Confirm reports cancel, so
        // the launcher drops a widget that was just added.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_widget_update);
        // initViews runs after the id is read, because it fills the name field for that id. It
        // runs before initBluetooth, because scan updates refresh the list view it binds.
        initViews();
        initBluetooth();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.log("StartActivity onActivityResult requestCode=" + requestCode);
        switch (requestCode) {
            // Code 2 is the Bluetooth enable request from initBluetooth. If the user enables
            // Bluetooth, the same setup runs as there; otherwise the activity closes with the
            // cancel result set in onCreate.
            case 2:
                BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                if (adapter.isEnabled()) {
                    ConnectionManager.init(adapter, self());
                    ConnectionManager.getInstance().startScan();
                    ConnectionManager.getInstance().addObserver(this.self);
                    this.selectedDevices.clear();
                    this.selectedDevices.addAll(WidgetConfigUtils.getWidgetDevices(this.appWidgetId, this.self));
                    this.savedDevices.addAll(this.selectedDevices);
                    startLoadingTimer();
                    return;
                }
                this.self.finish();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops ConnectionManager from calling back into this destroyed activity.
        // Cancelling the timer drops its task if it hasn't run yet.
        if (ConnectionManager.getInstance() != null) {
            ConnectionManager.getInstance().deleteObserver(this);
        }
        if (this.timer != null) {
            this.timer.cancel();
        }
        super.onDestroy();
    }

    private void initViews() {
        this.etRename = (EditText) findViewById(R.id.activity_widget_update_tv_Rename);
        this.tvNoDevice = (TextView) findViewById(R.id.activity_widget_update_tvNoDev);
        this.listView = (ListView) findViewById(R.id.activity_widget_update_listView1);
        this.layoutLoading = findViewById(R.id.activity_widget_update_Layoutloadding);
        this.tvCountOut = (TextView) findViewById(R.id.activity_widget_update_tvCountOut);
        findViewById(R.id.activity_widget_update_btnCancel).setOnClickListener(this.self);
        findViewById(R.id.activity_widget_update_btnConfirm).setOnClickListener(this.self);
        this.etRename.setText(PrefsStore.getInstance().getWidgetName(this.appWidgetId));
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap flips the row: it becomes checked exactly when its name isn't yet
                // selected.
                if (WidgetManagerActivity.this.devices.get(position) != null) {
                    boolean isChecked = !WidgetManagerActivity.this.selectedDevices.contains(WidgetManagerActivity.this.devices.get(position).getDeviceName());
                    WidgetManagerActivity.this.setDeviceChecked(isChecked, position);
                }
            }
        });
    }

    /**
     * ConnectionManager is initialised before getInstance is used, and the stored selection is
     * loaded before the snapshot copy is taken. The loading timer starts last. When Bluetooth is
     * off, nothing else happens until onActivityResult.
     */
    private void initBluetooth() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter.isEnabled()) {
            ConnectionManager.init(adapter, self());
            ConnectionManager.getInstance().startScan();
            ConnectionManager.getInstance().addObserver(this.self);
            this.selectedDevices.clear();
            this.selectedDevices.addAll(WidgetConfigUtils.getWidgetDevices(this.appWidgetId, this.self));
            this.savedDevices.addAll(this.selectedDevices);
            startLoadingTimer();
            return;
        }
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2);
    }

    @Override
    public void update(Observable observable, Object obj) {
        refreshDeviceList();
    }

    private void refreshDeviceList() {
        if (ConnectionManager.getInstance() != null) {
            // Works on a copy of ConnectionManager's device list, so later changes to that list
            // don't affect this pass.
            ArrayList<LedDeviceInfo> deviceInfos = new ArrayList<>(ConnectionManager.getInstance().getDeviceInfos());
            this.devices.clear();
            this.deviceNames.clear();
            Iterator<LedDeviceInfo> it = deviceInfos.iterator();
            while (it.hasNext()) {
                LedDeviceInfo ledDeviceInfo = it.next();
                // A device type of 0 (scanned, not added) is skipped, so only added devices are
                // listed and allowed on confirm.
                if (ledDeviceInfo.getDeviceType() != 0) {
                    this.devices.add(ledDeviceInfo);
                    this.deviceNames.add(ledDeviceInfo.getDeviceName());
                }
            }
            // Sorting happens after deviceNames is built, so only devices is in name order.
            Collections.sort(this.devices, new DeviceNameComparator());
            this.noDevices = this.devices.size() <= 0;
            // A new adapter is built on every refresh. Its checkbox callback goes through
            // setDeviceChecked, just like a row tap.
            this.deviceAdapter = new DeviceSelectAdapter(this.self, this.devices, this.selectedDevices, new DeviceSelectAdapter.OnDeviceCheckedListener() {
                @Override
                public void onDeviceChecked(int position, boolean isChecked) {
                    WidgetManagerActivity.this.setDeviceChecked(isChecked, position);
                }
            });
            this.listView.setAdapter(this.deviceAdapter);
        }
    }

    // Shows either the device list or the "no device" hint once scanning had time to find devices
    private void startLoadingTimer() {
        // Daemon timer, so its thread doesn't keep the process alive. The task runs once, 5500 ms
        // after scanning starts.
        this.timer = new Timer(true);
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's thread, and views may be changed only on the
                // UI thread.
                WidgetManagerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WidgetManagerActivity.this.layoutLoading.setVisibility(View.GONE);
                        // If no observer update arrived within the delay, noDevices is still its
                        // initial true and the hint shows.
                        if (WidgetManagerActivity.this.noDevices) {
                            WidgetManagerActivity.this.listView.setVisibility(View.GONE);
                            WidgetManagerActivity.this.tvNoDevice.setVisibility(View.VISIBLE);
                        } else {
                            WidgetManagerActivity.this.listView.setVisibility(View.VISIBLE);
                            WidgetManagerActivity.this.tvNoDevice.setVisibility(View.GONE);
                        }
                        WidgetManagerActivity.this.timer.cancel();
                    }
                });
            }
        }, 5500);
    }

    private void setDeviceChecked(boolean isChecked, int position) {
        final LedDeviceInfo ledDeviceInfo = this.devices.get(position);
        // Adding doesn't check the count, so a fifth pick is accepted here; the limit of four is
        // enforced on Confirm.
        if (isChecked) {
            this.selectedDevices.add(ledDeviceInfo.getDeviceName());
        } else {
            this.selectedDevices.remove(ledDeviceInfo.getDeviceName());
            // The over-limit warning hides only when unticking brings the count back to four or
            // fewer, for example from five to four.
            if (this.selectedDevices.size() <= 4) {
                this.tvCountOut.setVisibility(View.GONE);
            }
        }
        this.deviceAdapter.notifyDataSetChanged();
        this.listView.setAdapter(this.deviceAdapter);
    }
}
