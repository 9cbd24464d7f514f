/*
 * Lists the timers stored on one connected LED device or a group of them, and lets the user add,
 * edit or delete them. onCreate reads the device ids, type and version from the launching intent
 * and picks one device to read from. loadTimers then queries that device on a background task; the
 * result fills timerItems, which the list adapter shows, and it also sets the device-time label.
 * Adding or editing opens a separate editor activity with request code 1, and a result code of 1
 * brings a reload. A delete re-encodes the whole remaining list, sends it to every device in the
 * group, mirrors it into the local timer store and reloads. The same deviceType and
 * minDeviceVersion test chooses the query, the encoding and the sending method throughout.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.BulbCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerListResult;
import com.Welrerio.LEDBluetoothV2.Data.TimerDetailDao;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheetPopup;
import com.Welrerio.LEDBluetoothV2.adapter.TimerDetailAdapter;
import com.Welrerio.LEDBluetoothV2.adapter.TimerItemAdapter;
import com.aurora.LEDBlue.R;
import com.oblevik.core.BLEPeripheralClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import smb.android.controls.SMBActivityBase;
import smb.bytes.DateFormatter;

public class TimerListActivity extends SMBActivityBase {

    /**
     * Lets the anonymous listeners and AsyncTasks below reach this activity without writing
     * TimerListActivity.this.
     */
    TimerListActivity activity = this;

    /**
     * Every device in the current group. Writes go to all of them, while reads go to a single one.
     */
    String[] deviceUniIDs;
    int deviceType;
    /**
     * Stays 255 when the intent carries no MinDeviceVersion. With that value, the minDeviceVersion
     * > 5 test always selects the newer query and encoding.
     */
    int minDeviceVersion = 255;
    /**
     * The device that timers are read from and whose local copy syncLocalTimers looks up. It is
     * set once in onCreate and reused by each reload from onActivityResult and by the device-time
     * refresh.
     */
    String currentUniID = "";
    WiringStruct wiringStruct;

    LinearLayout rootLayout;
    ImageButton backButton;
    TextView titleView;
    TextView deviceTimeView;
    Button addTimerButton;
    ListView listView;
    TimerItemAdapter timerAdapter;
    /**
     * This single list instance is handed to whichever adapter is built, so showTimers refills it
     * in place rather than replacing it. It is also passed to every editor as the TimerItems
     * extra.
     */
    ArrayList<TimerDetailItem> timerItems = new ArrayList<>();
    TimerDetailAdapter speakerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timerlist);
        // The type falls back to 0x14 when the intent has none. The DeviceUniIDs extra must be
        // present, because getStringArrayListExtra returns null when it is absent and size() would
        // then throw.
        deviceType = getIntent().getIntExtra("DeviceType", 0x14);
        ArrayList<String> deviceUniIDList = getIntent().getStringArrayListExtra("DeviceUniIDs");
        deviceUniIDs = new String[deviceUniIDList.size()];
        // The array passed in already has the list's size, so toArray fills that array and returns
        // it.
        deviceUniIDs = deviceUniIDList.toArray(deviceUniIDs);
        minDeviceVersion = getIntent().getIntExtra("MinDeviceVersion", 255);
        wiringStruct = (WiringStruct) getIntent().getSerializableExtra("WiringStruct");
        if (wiringStruct == null) {
            wiringStruct = new WiringStruct();
        }
        // With no live connection manager, the activity opens the device list, clearing the stack
        // above it, and returns before any view is bound or any timer load begins.
        if (ConnectionManager.getInstance() == null) {
            Intent intent = new Intent(self(), DeviceListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            self().finish();
            return;
        }
        initViews();
        // A single device, or a group in which no member meets either test below, falls through to
        // the first id. For example, in a group of a 0x34 device, a 0x15 version 8 device named
        // "LEDBlue…" and a 0x15 version 5 device, the third device is chosen.
        if (deviceUniIDs.length > 1) {
            for (String uniId : deviceUniIDs) {
                LedDeviceInfo deviceInfo = ConnectionManager.getInstance().findDeviceInfo(uniId);
                // In a group, the first device whose type is neither 0x34 nor 0x15 is the one
                // timers are read from, and the loop stops there.
                if (deviceInfo.getDeviceType() != 0x34 && deviceInfo.getDeviceType() != 0x15) {
                    currentUniID = uniId;
                    loadTimers(currentUniID, true);
                    return;
                }
                // A 0x15 device is also picked when its version is below 7 or its name does not
                // start with "LEDBlue". This mirrors the rejection tests in canUseSunTimers.
                if (deviceInfo.getDeviceType() == 0x15 && (deviceInfo.getVersion() < 7 || !deviceInfo.getDeviceName().startsWith("LEDBlue"))) {
                    currentUniID = uniId;
                    loadTimers(currentUniID, true);
                    return;
                }
            }
        }
        currentUniID = deviceUniIDs[0];
        loadTimers(deviceUniIDs[0], true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked. Any editor that finishes with result code 1 triggers a
        // reload, and isFirst is false so that the local-store restore branch in loadTimers is
        // skipped.
        if (resultCode == 1) {
            if (resultCode == 1) {
                loadTimers(currentUniID, false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.activity_timerlist_layoutRoot);
        backButton = (ImageButton) findViewById(R.id.activity_timerlist_btnBack);
        titleView = (TextView) findViewById(R.id.activity_timerlist_tvTitle);
        deviceTimeView = (TextView) findViewById(R.id.activity_timerlist_tvDeviceTime);
        addTimerButton = (Button) findViewById(R.id.activity_timerlist_btnAddTimer);
        listView = (ListView) findViewById(R.id.list);
        View emptyView = findViewById(android.R.id.empty);
        // When the adapter reports no rows, the list hides itself and the android.R.id.empty view
        // is shown instead.
        listView.setEmptyView(emptyView);
        // Only one of the two adapters is ever created and the other stays null. Every later use
        // branches on this same deviceType == 0xF5 test, so the two always stay matched.
        if (this.deviceType == 0xF5) {
            speakerAdapter = new TimerDetailAdapter(activity, timerItems, deviceType, minDeviceVersion);
            listView.setAdapter(speakerAdapter);
        } else {
            timerAdapter = new TimerItemAdapter(activity, timerItems, deviceType, minDeviceVersion);
            listView.setAdapter(timerAdapter);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self().finish();
            }
        });
        addTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sunrise/sunset choice is offered only when the connected devices support it,
                // and a speaker bulb offers light, FM or ring. Otherwise the plain editor opens for
                // a new timer.
                if (canUseSunTimers()) {
                    showSunModeMenu();
                } else if (deviceType == 0xF5) {
                    showSoundTimerMenu();
                } else {
                    openEditor(null);
                }
            }
        });
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // The position indexes the adapter that was created, which is backed by
                // timerItems.
                final TimerDetailItem selected;
                if (TimerListActivity.this.deviceType == 0xF5) {
                    selected = TimerListActivity.this.speakerAdapter.getTimerItem(position);
                } else {
                    selected = TimerListActivity.this.timerAdapter.getTimerItem(position);
                }
                ArrayList<MenuItem> menuList = new ArrayList<>();
                MenuItem editItem = new MenuItem(1, TimerListActivity.this.getString(R.string.TIMER_Item_Edit));
                menuList.add(editItem);
                MenuItem deleteItem = new MenuItem(2, TimerListActivity.this.getString(R.string.TIMER_Item_Delete));
                menuList.add(deleteItem);
                ActionSheetPopup actionSheetPopup = new ActionSheetPopup(TimerListActivity.this.activity) {
                    @Override
                    public void onItemSelected(int index, MenuItem item) {
                        if (item.id == 1) {
                            // actionType -0x5f opens sun mode 0, the same mode the Sunrise menu
                            // entry passes, and -0x5e opens mode 1, the Sunset mode. Any other
                            // timer is routed by extra2: 1 goes to the FM editor, 0 to the plain
                            // editor, and every other value to the ring editor.
                            if (selected.actionType == -0x5f) {
                                TimerListActivity.this.activity.openSunModeEditor(selected, 0);
                            } else if (selected.actionType == -0x5e) {
                                TimerListActivity.this.activity.openSunModeEditor(selected, 1);
                            } else if (selected.extra2 == 1) {
                                TimerListActivity.this.openEditorFor(selected, TimerEditActivityFM.class);
                            } else if (selected.extra2 == 0) {
                                TimerListActivity.this.activity.openEditor(selected);
                            } else {
                                TimerListActivity.this.openEditorFor(selected, TimerEditActivityRing.class);
                            }
                        } else if (item.id == 2) {
                            TimerListActivity.this.confirmDelete(selected);
                        } else if (item.id == 3) {
                            if (selected.enabled) {
                                selected.enabled = false;
                            } else {
                                selected.enabled = true;
                            }
                            // The item at this position is written back before the whole list is
                            // pushed, because the device receives the full schedule and not a
                            // single entry.
                            TimerListActivity.this.timerItems.set(position, selected);
                            TimerListActivity.this.pushTimers(TimerListActivity.this.deviceUniIDs, TimerListActivity.this.timerItems);
                        }
                    }
                };
                actionSheetPopup.setItems(menuList);
                actionSheetPopup.show(TimerListActivity.this.rootLayout);
            }
        });
        deviceTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the clock label re-reads only the device time from currentUniID. The
                // timer list is left untouched.
                loadDeviceTime(currentUniID);
            }
        });
    }

    private void loadTimers(final String deviceUniId, final boolean isFirst) {
        // The progress indicator opened here is dismissed in onPostExecute on both the success
        // path and the failure path.
        this.showProgress(this.getString(R.string.txt_Loading));
        new AsyncTask<String, Integer, OperationResult<TimerListResult>>() {
            @Override
            protected OperationResult<TimerListResult> doInBackground(String... strings) {
                String uniId = strings[0];
                BLEPeripheralClient blePeripheralClient = ConnectionManager.getInstance().getClient(uniId);
                // Only a 0x15 device at version 5 or below takes the combined schedule-and-time
                // query. For example, type 0x15 at version 5 uses queryTimerScheduleAndTime, while
                // version 6, or any other type, uses queryTimerSchedule.
                if (deviceType != 0x15 || minDeviceVersion > 5) {
                    return BleCommands.queryTimerSchedule(blePeripheralClient, deviceType, minDeviceVersion);
                }
                return BleCommands.queryTimerScheduleAndTime(blePeripheralClient);
            }

            @Override
            protected void onPostExecute(OperationResult<TimerListResult> result) {
                activity.dismissProgress();
                if (result.getCode() == 200) {
                    TimerListResult data = result.getValue();
                    LedDeviceInfo deviceInfo = ConnectionManager.getInstance().findDeviceInfo(deviceUniId);
                    ArrayList<TimerDetailItem> items;
                    // On first load of older 0x15 devices, empty device timers are restored from the local store
                    if (!isFirst || deviceInfo == null ||
                            deviceInfo.getDeviceName().startsWith("LEDBLE") ||
                            deviceInfo == null ||
                            deviceInfo.getDeviceName().startsWith("LEDShoe") ||
                            deviceInfo == null ||
                            deviceInfo.getDeviceName().startsWith("FluxBlue") ||
                            deviceInfo == null ||
                            deviceInfo.getDeviceType() != 0x15 ||
                            deviceInfo.getVersion() >= 7) {
                        items = data.timers;
                    } else if (data.timers.size() > 0) {
                        saveTimersLocally(data.timers);
                        items = data.timers;
                    } else {
                        items = syncLocalTimers();
                    }
                    showTimers(items);
                    // deviceTime from the same query fills the clock label, so the label is
                    // refreshed on every successful reload.
                    String dtStr = DateFormatter.format(activity, data.deviceTime.getTime());
                    deviceTimeView.setText(dtStr);
                } else {
                    activity.showConfirmDialog(
                            getString(R.string.TIMER_Load_timer_failed),
                            getString(R.string.TIMER_Load_timer_failed_try_again),
                            new ConfirmCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        // Retry repeats the load with the same device and the same
                                        // isFirst flag. Declining closes the activity.
                                        loadTimers(deviceUniId, isFirst);
                                    } else {
                                        activity.finish();
                                    }
                                }
                            }
                    );
                }
                super.onPostExecute(result);
            }
        }.execute(deviceUniId);
    }

    private void saveTimersLocally(ArrayList<TimerDetailItem> timers) {
        // A fresh DAO is made for each device, and that device's rows are cleared before the list
        // is saved under its id. The same item objects are re-stamped on each pass, so after the
        // loop every item's name holds the last device's id.
        for (String uniId : deviceUniIDs) {
            TimerDetailDao timerDao = new TimerDetailDao(activity);
            timerDao.deleteByDeviceId(uniId);
            for (TimerDetailItem item : timers) {
                item.name = uniId;
            }
            timerDao.saveAll(timers);
        }
    }

    private ArrayList<TimerDetailItem> syncLocalTimers() {
        byte[] data;
        TimerDetailDao timerDao = new TimerDetailDao(activity);
        // Only the copy stored for currentUniID is read. It is then sent to every device in the
        // group using the encoding chosen by the same type and version test as loadTimers.
        ArrayList<TimerDetailItem> items = timerDao.getItemsByDeviceId(currentUniID);
        // When nothing is stored, nothing is sent and the empty list is returned to be shown.
        if (items.size() > 0) {
            if (deviceType != 0x15 || minDeviceVersion > 5) {
                data = LedCommandCodec.encodeTimers(items);
                ConnectionManager.getInstance().sendDataSplit(deviceUniIDs, data);
            } else {
                data = LedCommandCodec.encodeTimersAlt(items);
                ConnectionManager.getInstance().sendToAll(deviceUniIDs, data);
            }
        }
        return items;
    }

    private void loadDeviceTime(String deviceUniId) {
        // The label itself shows the loading text in place of a progress dialog. On a result other
        // than 200 the label is left showing that text.
        deviceTimeView.setText(getString(R.string.txt_Loading));
        new AsyncTask<String, Integer, OperationResult<Calendar>>() {
            @Override
            protected OperationResult<Calendar> doInBackground(String... strings) {
                String uniId = strings[0];
                BLEPeripheralClient blePeripheralClient = ConnectionManager.getInstance().getClient(uniId);
                return BleCommands.queryDeviceTime(blePeripheralClient);
            }

            @Override
            protected void onPostExecute(OperationResult<Calendar> result) {
                if (result.getCode() == 200) {
                    Calendar data = result.getValue();
                    String dtStr = DateFormatter.format(activity, data.getTime());
                    deviceTimeView.setText(dtStr);
                }
                super.onPostExecute(result);
            }
        }.execute(deviceUniId);
    }

    private void showTimers(ArrayList<TimerDetailItem> items) {
        timerItems.clear();
        timerItems.addAll(items);
        if (deviceType == 0xF5) {
            speakerAdapter.notifyDataSetChanged();
        } else {
            timerAdapter.notifyDataSetChanged();
        }
        // The add button is shown only below six timers. With 5 timers it is visible; with 6 it
        // becomes INVISIBLE, which keeps its layout space.
        if (timerItems.size() < 6) {
            addTimerButton.setVisibility(View.VISIBLE);
        } else {
            addTimerButton.setVisibility(View.INVISIBLE);
        }
    }

    private boolean canUseSunTimers() {
        // In a group, every member must be either type 0x34 or a 0x15 device at version 7 or
        // higher whose name starts with "LEDBlue". The first member that fails either test returns
        // false.
        if (deviceUniIDs.length > 1) {
            for (String deviceUniID : deviceUniIDs) {
                LedDeviceInfo deviceInfo = ConnectionManager.getInstance().findDeviceInfo(deviceUniID);
                if (deviceInfo.getDeviceType() != 0x34 && deviceInfo.getDeviceType() != 0x15) {
                    return false;
                }
                if (deviceInfo.getDeviceType() == 0x15 && (deviceInfo.getVersion() < 7 || !deviceInfo.getDeviceName().startsWith("LEDBlue"))) {
                    return false;
                }
            }
            return true;
        }
        // A single device is judged by the activity's deviceType from the intent, and only the
        // 0x15 case looks up the stored device info. For example, version 7 with the name
        // "LEDBlue-x" gives true, because 7 > 6, while version 6 gives false.
        if (this.deviceType == 0x34) {
            return true;
        }
        if (this.deviceType != 0x15) {
            return false;
        }
        LedDeviceInfo info = ConnectionManager.getInstance().findDeviceInfo(this.deviceUniIDs[0]);
        if (info.getVersion() > 6 && info.getDeviceName().startsWith("LEDBlue")) {
            return true;
        }
        return false;
    }

    private void pushTimers(final String[] deviceUniIds, final ArrayList<TimerDetailItem> items) {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strings) {
                ConnectionManager connectionManager = ConnectionManager.getInstance();
                // encodeTimers output goes through sendDataSplit, while the alternative encoding
                // for older 0x15 devices goes whole to each device through sendToAll. The
                // recipients come from the deviceUniIDs field.
                if (deviceType != 0x15 || minDeviceVersion > 5) {
                    byte[] data = LedCommandCodec.encodeTimers(items);
                    connectionManager.sendDataSplit(deviceUniIDs, data);
                } else {
                    byte[] data = LedCommandCodec.encodeTimersAlt(items);
                    connectionManager.sendToAll(deviceUniIDs, data);
                }
                try {
                    // The one-second pause gives the devices time before the reload reads the
                    // schedule back. An interrupt just ends the pause early, and the task always
                    // reports true.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                activity.dismissProgress();
                if (result) {
                    // The pushed list is stored for every device before the schedule is read back
                    // from the first id, with isFirst false.
                    saveTimersLocally(items);
                    loadTimers(deviceUniIds[0], false);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    private void confirmDelete(final TimerDetailItem item) {
        this.showConfirmDialog(this.getString(R.string.str_Note), this.getString(R.string.TIMER_Item_Delete_Ask), new SMBActivityBase.ConfirmCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    deleteTimer(deviceUniIDs, item);
                }
            }
        });
    }

    private void deleteTimer(final String[] devices, final TimerDetailItem item) {
        // The copy leaves timerItems itself untouched until the reload refills it. remove drops
        // the first element that equals item by equals, and the list is unchanged if none matches.
        final ArrayList<TimerDetailItem> remaining = new ArrayList<>(timerItems);
        remaining.remove(item);
        TimerDetailDao timerDetailDao = new TimerDetailDao(activity);
        // The row is removed from the local store before anything is sent, so it stays deleted
        // locally even if the device write does not take effect. Each device's row is keyed by the
        // uuid followed by that device's id, as saveTimersLocally wrote it.
        for (String uniId : devices) {
            timerDetailDao.deleteById(item.uuid + uniId);
        }
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strings) {
                byte[] payload;
                ConnectionManager connectionManager = ConnectionManager.getInstance();
                if (deviceType != 0x15 || minDeviceVersion > 5) {
                    // Only on this delete path is a 0xF5 device's list built with
                    // BulbCommands.buildTimerCommand; other types use encodeTimers. Both then go
                    // through sendDataSplit.
                    if (deviceType == 0xF5) {
                        payload = BulbCommands.buildTimerCommand(remaining);
                    } else {
                        payload = LedCommandCodec.encodeTimers(remaining);
                    }
                    connectionManager.sendDataSplit(deviceUniIDs, payload);
                } else {
                    payload = LedCommandCodec.encodeTimersAlt(remaining);
                    connectionManager.sendToAll(deviceUniIDs, payload);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                activity.dismissProgress();
                if (result) {
                    // The remaining list replaces each device's stored rows before the read-back
                    // from the first device.
                    saveTimersLocally(remaining);
                    loadTimers(devices[0], false);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    private void openEditor(TimerDetailItem item) {
        Intent intent = new Intent();
        if (deviceType == 0xF5) {
            intent.setClass(activity, TimerEditActivitySpeaker.class);
        } else {
            intent.setClass(activity, TimerEditActivity.class);
        }
        // Both editor types receive the whole group and the full current list. EditUniID is added
        // only when an existing timer is being edited, so a null item means a new timer.
        intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(deviceUniIDs)));
        intent.putParcelableArrayListExtra("TimerItems", timerItems);
        if (item != null) {
            intent.putExtra("EditUniID", item.uuid);
        }
        intent.putExtra("DeviceType", deviceType);
        intent.putExtra("MinDeviceVersion", minDeviceVersion);
        // WiringStruct is always non-null after onCreate, so it is always forwarded. The sun-mode,
        // FM and ring editors below do not receive it.
        if (wiringStruct != null) {
            intent.putExtra("WiringStruct", wiringStruct);
        }
        // Request code 1 is shared by every editor launch, and onActivityResult reacts only to the
        // result code.
        this.self().startActivityForResult(intent, 1);
    }

    private void openSunModeEditor(TimerDetailItem timerItem, int sunMode) {
        Intent intent = new Intent(self(), TimerEditChangeSunModeActivity.class);
        intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(deviceUniIDs)));
        intent.putParcelableArrayListExtra("TimerItems", timerItems);
        if (timerItem != null) {
            intent.putExtra("EditUniID", timerItem.uuid);
        }
        intent.putExtra("DeviceType", deviceType);
        intent.putExtra("MinDeviceVersion", minDeviceVersion);
        // Mode 0 comes from the Sunrise entry and actionType -0x5f; mode 1 comes from the Sunset
        // entry and actionType -0x5e.
        intent.putExtra("SunMode", sunMode);
        this.self().startActivityForResult(intent, 1);
    }

    /**
     * Serves both the FM and the ring editors, which are chosen by the class passed in. It sends
     * the same extras as openEditor, except for WiringStruct.
     */
    private void openEditorFor(TimerDetailItem item, Class<?> cls) {
        Intent intent = new Intent(this.self(), cls);
        intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(this.deviceUniIDs)));
        intent.putParcelableArrayListExtra("TimerItems", this.timerItems);
        if (item != null) {
            intent.putExtra("EditUniID", item.uuid);
        }

        intent.putExtra("DeviceType", this.deviceType);
        intent.putExtra("MinDeviceVersion", this.minDeviceVersion);
        this.self().startActivityForResult(intent, 1);
    }

    private void showSunModeMenu() {
        ArrayList<MenuItem> menuList = new ArrayList<>();
        menuList.add(new MenuItem(0, getString(R.string.TIMER_SUN_Title_Normal)));
        menuList.add(new MenuItem(1, getString(R.string.TIMER_SUN_Title_Sunrise)));
        menuList.add(new MenuItem(2, getString(R.string.TIMER_SUN_Title_Sunset)));
        ActionSheetPopup actionSheetPopup = new ActionSheetPopup(activity) {
            @Override
            public void onItemSelected(int index, MenuItem item) {
                // The choice is dispatched on the menu item's id, not on its index in the sheet.
                // Entry 0 opens the plain editor, which for a 0xF5 device is the speaker editor.
                if (item.id == 0) {
                    TimerListActivity.this.openEditor(null);
                } else if (item.id == 1) {
                    TimerListActivity.this.openSunModeEditor(null, 0);
                } else if (item.id == 2) {
                    TimerListActivity.this.openSunModeEditor(null, 1);
                }
            }
        };
        actionSheetPopup.setItems(menuList);
        actionSheetPopup.show(rootLayout);
    }

    /**
     * A speaker bulb's new timer: menu ID 0 opens the light editor, 1 the FM editor and 2 the ring
     * editor.
     */
    private void showSoundTimerMenu() {
        ArrayList<MenuItem> menuList = new ArrayList<>();
        menuList.add(new MenuItem(0, getString(R.string.TIMER_SUN_Title_Normal)));
        menuList.add(new MenuItem(1, getString(R.string.sound_timer_paly_fm)));
        menuList.add(new MenuItem(2, getString(R.string.sound_timer_paly_ring)));
        ActionSheetPopup actionSheetPopup = new ActionSheetPopup(activity) {
            @Override
            public void onItemSelected(int index, MenuItem item) {
                // As in showSunModeMenu, the choice is dispatched on item.id. Every choice opens
                // an editor for a new timer with a null item, so no EditUniID is sent.
                if (item.id == 0) {
                    TimerListActivity.this.openEditor(null);
                } else if (item.id == 1) {
                    TimerListActivity.this.openEditorFor(null, TimerEditActivityFM.class);
                } else if (item.id == 2) {
                    TimerListActivity.this.openEditorFor(null, TimerEditActivityRing.class);
                }
            }
        };
        actionSheetPopup.setItems(menuList);
        actionSheetPopup.show(rootLayout);
    }
}
