/*
 * Lists the stored timers of one or more timer-capable devices, lets the user add, edit or delete
 * them and shows the first device's clock. The list comes from EffectDataLoader for the first ID,
 * filtered to active timers and kept in mTimerItems, which every edit, delete and sync starts
 * from. Deletes and syncs push a whole timer list to each device on a background AsyncTask, stop
 * at the first failure and offer a retry. Adds and edits go to TimerEditActivityRFStar with
 * request code 1, and the list reloads when it returns result code 1. After each load the device
 * clock is queried, and a sync button appears when it is off by more than a minute.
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
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.Data.CDTimer;
import com.Welrerio.LEDBluetoothV2.Data.EffectDataLoader;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheetPopup;
import com.Welrerio.LEDBluetoothV2.adapter.TimerListAdapter;
import com.aurora.LEDBlue.R;
import com.oblevik.core.BLEPeripheralClientTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import smb.android.controls.SMBActivityBase;
import smb.bytes.DateFormatter;

public class TimerListActivityRFStar extends SMBActivityBase {
    /**
     * The outer instance for anonymous listeners and tasks, where this would mean the inner
     * object.
     */
    TimerListActivityRFStar activity = this;
    LinearLayout layoutRoot;
    ImageButton btnBack;
    TextView tvTitle, tvDeviceTime;
    Button btnAddTimer, btnSynchTimers;
    ListView listView;

    /**
     * Device IDs from the intent; index 0 is the device whose stored timers and clock are shown.
     */
    String[] mDeviceUniIds;
    int mDeviceType;
    /**
     * Active timers of the first device; setTimers replaces this list rather than changing it in
     * place.
     */
    ArrayList<CDTimer> mTimerItems;
    TimerListAdapter adapter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode==1&&resultCode==1) {
            // A result code of 1 reloads the list and clock of the first device.
            loadTimers(mDeviceUniIds[0]);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timerlist_rfstar);

        // Defaults to 0x14 when the intent has no DeviceType; the value is passed on to the
        // adapter and the edit screen.
        mDeviceType = getIntent().getIntExtra("DeviceType", 0x14);
        ArrayList<String> idList = getIntent().getStringArrayListExtra("DeviceUniIDs");
        mDeviceUniIds = new String[idList.size()];
        mDeviceUniIds = idList.toArray(mDeviceUniIds);

        // Without a connection manager the screen goes back to DeviceListActivity, clearing
        // activities above it, and returns early so no view or timer work runs.
        if (ConnectionManager.getInstance() == null) {
            Intent intent = new Intent(self(), DeviceListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            self().finish();
            return;
        }
        initViews();
        // Loads the stored list and the clock of the first device only.
        loadTimers(mDeviceUniIds[0]);
    }

    public void initViews() {
        layoutRoot = (LinearLayout) findViewById(R.id.activity_timerlist_layoutRoot);
        btnBack = (ImageButton) findViewById(R.id.activity_timerlist_btnBack);
        tvTitle = (TextView) findViewById(R.id.activity_timerlist_tvTitle);
        tvDeviceTime = (TextView) findViewById(R.id.activity_timerlist_tvDeviceTime);
        btnAddTimer = (Button) findViewById(R.id.activity_timerlist_btnAddTimer);
        btnSynchTimers = (Button) findViewById(R.id.activity_timerlist_btnSynchTimers);
        listView = (ListView) findViewById(R.id.list);

        // Hidden until loadDeviceTime finds the device clock out of step.
        btnSynchTimers.setVisibility(View.GONE);

        // The ListView shows this view when the adapter has no rows.
        View emptyView = findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self().finish();
            }
        });

        btnAddTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTimer();
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
                // Captured as final for the popup. Menu ids 1 and 2 select edit and delete,
                // matched by id rather than by row index.
                final CDTimer timer = adapter.getTimer(position);
                final ArrayList<MenuItem> items = new ArrayList<>();
                items.add(new MenuItem(1, getString(R.string.TIMER_Item_Edit)));
                items.add(new MenuItem(2, getString(R.string.TIMER_Item_Delete)));
                ActionSheetPopup popup = new ActionSheetPopup(activity) {
                    @Override
                    public void onItemSelected(int index, MenuItem item) {
                        if (item.id == 1) {
                            activity.editTimer(timer);
                        } else if (item.id == 2) {
                            confirmDeleteTimer(timer);
                        }
                    }
                };
                popup.setItems(items);
                popup.show(layoutRoot);
            }
        });

        btnSynchTimers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncTimers();
            }
        });
    }

    /**
     * Deletion runs only on a yes answer; a no leaves both the list and the devices unchanged.
     */
    private void confirmDeleteTimer(final CDTimer timer) {
        showConfirmDialog(getString(R.string.str_Note), getString(R.string.TIMER_Item_Delete_Ask), new ConfirmCallback() {
            @Override
            public void onResult(boolean isYes) {
                if (isYes)
                    deleteTimer(timer);
            }
        });
    }

    /**
     * The edit screen gets the ID list, the full current list and the uni ID of the timer to edit.
     * addTimer passes the same extras without EditUniID, and both return to onActivityResult with
     * request code 1.
     */
    private void editTimer(CDTimer timer) {
        Intent intent = new Intent(self(), TimerEditActivityRFStar.class);
        intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(mDeviceUniIds)));
        intent.putParcelableArrayListExtra("TimerItems", mTimerItems);
        intent.putExtra("EditUniID", timer.getUniId());
        intent.putExtra("DeviceType", mDeviceType);
        self().startActivityForResult(intent, 1);
    }

    private void addTimer() {
        Intent intent = new Intent(self(), TimerEditActivityRFStar.class);
        intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(mDeviceUniIds)));
        intent.putParcelableArrayListExtra("TimerItems", mTimerItems);
        intent.putExtra("DeviceType", mDeviceType);
        self().startActivityForResult(intent, 1);
    }

    private void deleteTimer(final CDTimer timer) {
        // Works on a copy so mTimerItems stays untouched until every device accepts, and a retry
        // starts again from it. remove drops the first element equal to timer.
        final ArrayList<CDTimer> timers = new ArrayList<>(mTimerItems);
        timers.remove(timer);

        showProgress(getString(R.string.txt_Loading));
        // doInBackground runs off the UI thread; onPostExecute runs back on it.
        new AsyncTask<String, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strings) {
                final ConnectionManager conn = ConnectionManager.getInstance();
                for (String mac : mDeviceUniIds) {
                    // Each device gets the full remaining list rather than a single delete. The
                    // loop stops at the first null result or code other than 200, and devices
                    // earlier in the array have by then already received the new list.
                    OperationResult<Boolean> result = BleCommands.sendTimers((BLEPeripheralClientTimer) conn.getClient(mac), timers);
                    if (result == null || result.getCode() != 200)
                        return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean succeed) {
                activity.dismissProgress();
                if (succeed) {
                    // Only after every device accepted is the list saved under each ID and then
                    // reloaded from the first.
                    for (String mac : mDeviceUniIds) {
                        EffectDataLoader.saveTimers(timers, mac, activity);
                    }
                    loadTimers(mDeviceUniIds[0]);
                } else {
                    // Yes retries the whole delete with the same timer, rebuilding the copy from
                    // mTimerItems.
                    activity.showConfirmDialog(getString(R.string.TIME_Save_failed_Try), getString(R.string.TIME_Save_failed_Try), new SMBActivityBase.ConfirmCallback() {
                        @Override
                        public void onResult(boolean isYes) {
                            if (isYes)
                                deleteTimer(timer);
                        }
                    });
                }
                super.onPostExecute(succeed);
            }
        }.execute();
    }

    private void syncTimers() {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strings) {
                final ConnectionManager conn = ConnectionManager.getInstance();
                for (String mac : mDeviceUniIds) {
                    // Sends the current list unchanged to each device, in array order.
                    OperationResult<Boolean> result = BleCommands.sendTimers((BLEPeripheralClientTimer) conn.getClient(mac), mTimerItems);
                    // As in deleteTimer, success means a 200 code.
                    if (result == null || result.getCode() != 200)
                        return false;
                }
                try {
                    // Pauses 100 ms after the last send; an interruption is ignored and still
                    // reports success.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean succeed) {
                activity.dismissProgress();
                if (!succeed) {
                    activity.showConfirmDialog(getString(R.string.TIME_Save_failed_Try), getString(R.string.TIME_Save_failed_Try), new SMBActivityBase.ConfirmCallback() {
                        @Override
                        public void onResult(boolean isYes) {
                            // Yes repeats the whole sync for every device.
                            if (isYes)
                                syncTimers();
                        }
                    });
                } else {
                    // A sync leaves the list as it was, so only the clock is reloaded, which also
                    // decides whether the sync button stays.
                    loadDeviceTime(mDeviceUniIds[0]);
                }
                super.onPostExecute(succeed);
            }
        }.execute();
    }

    private void loadTimers(String mac) {
        ArrayList<CDTimer> timers = new ArrayList<>();
        // Inactive timers are dropped here, so mTimerItems, and every list later sent by delete or
        // sync, holds only active ones.
        for (CDTimer timer : EffectDataLoader.loadTimers(mac, activity)) {
            if (timer.isActive()) {
                timers.add(timer);
            }
        }
        setTimers(timers);
        loadDeviceTime(mac);
    }

    private void setTimers(ArrayList<CDTimer> timers) {
        this.mTimerItems = timers;
        // A fresh adapter on each load keeps the rows matched to the new mTimerItems.
        adapter = new TimerListAdapter(activity, timers, mDeviceType);
        listView.setAdapter(adapter);

        // Adding is offered only while fewer than six timers exist
        btnAddTimer.setVisibility(mTimerItems.size() < 6 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows a loading text, then reads the clock of the given device in the background. execute
     * passes mac, but doInBackground uses the captured parameter.
     */
    private void loadDeviceTime(final String mac) {
        tvDeviceTime.setText(getString(R.string.txt_Loading));

        new AsyncTask<String, Object, OperationResult<Calendar>>() {
            @Override
            protected OperationResult<Calendar> doInBackground(String... strings) {
                ConnectionManager conn = ConnectionManager.getInstance();
                BLEPeripheralClientTimer client = (BLEPeripheralClientTimer) conn.getClient(mac);

                OperationResult<Calendar> result = new OperationResult<>();
                // With no client for mac, no query is made and the fresh OperationResult is
                // returned, which the post step shows as a failure unless its code is 200.
                if (client != null) {
                    result = BleCommands.queryDateTime(client);
                }
                return result;
            }

            @Override
            protected void onPostExecute(OperationResult<Calendar> result) {
                // As with the timer sends, only code 200 counts as success; any other code shows
                // the failure text.
                if (result.getCode() == 200) {
                    tvDeviceTime.setText(DateFormatter.format(result.getValue().getTime()));
                    // Offer a sync when the device clock is off by more than a minute
                    boolean needSync = Math.abs(Calendar.getInstance().getTimeInMillis() - result.getValue().getTimeInMillis()) > 60000;
                    // Example: a device clock 90 s behind differs by 90000 ms, above the 60000
                    // limit, so the sync button appears; a 30 s difference keeps it hidden.
                    btnSynchTimers.setVisibility(needSync ? View.VISIBLE : View.GONE);
                } else {
                    tvDeviceTime.setText(getString(R.string.TIMER_Load_deviceTime_failed));
                }
                super.onPostExecute(result);
            }
        }.execute(mac);
    }
}
