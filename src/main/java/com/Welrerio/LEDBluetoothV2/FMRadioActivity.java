/*
 * Controls an FM radio on the selected devices. onCreate reads the device addresses and the
 * DevStateInfo state object; when that state is 2 it reads the current frequency, which then
 * chains into loading the station list. The power button sends POWER_ON or POWER_OFF to every
 * address, flips powerOn and puts state 1 or 2 into the activity result. Playing a station,
 * reading the frequency and reading the channel list each run as an AsyncTask against the first
 * address only, behind a progress dialog, and result code 200 counts as success. A scan runs
 * FmChannelScanner in a blocking dialog and replaces the stored channels with what it finds.
 */
package com.Welrerio.LEDBluetoothV2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BulbCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.FmChannelScanner;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.Data.ChannelRepository;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheetPopup;
import com.Welrerio.LEDBluetoothV2.adapter.ChannelAdapter;
import com.aurora.LEDBlue.R;
import com.oblevik.core.BLEPeripheralClient;
import com.support.runtime.errors.crash.report.handler.CrashReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import smb.android.controls.SMBActivityBase;

public class FMRadioActivity extends SMBActivityBase {
  /**
   * Each of these frames is sent unchanged to every selected device.
   */
  static final byte[] POWER_ON = {114, 1, 39};
  static final byte[] POWER_OFF = {114, 0, 39};

  private FMRadioActivity activity = this;
  private ProgressDialog scanDialog;
  /**
   * True means the radio is on. onCreate overwrites this from the state object, and station taps
   * and scans are ignored while it is false.
   */
  private boolean powerOn = true;
  private TextView frequencyView, frequencyView2, noStationView;
  private ImageButton powerButton;
  private Button scanButton;
  /**
   * Zero means not yet read. It is shown divided by 1000, so 101500 displays as "101.5".
   */
  private int frequency = 0;
  private ListView stationList;
  /**
   * This list is shared with the adapter, changed in place and followed by notifyDataSetChanged.
   */
  private List<MenuItem> stations = new ArrayList<>();
  private ChannelAdapter stationAdapter;
  private View rootLayout;
  private RGBCWSpeakerBulbStateInfo bulbState;
  private String[] deviceAddresses;
  /**
   * Only one scan runs at a time, because startScan stops any previous scanner first.
   */
  private FmChannelScanner scanner = null;

  private void initViews() {
    rootLayout = findViewById(R.id.fm_rootlayout);
    frequencyView = (TextView) findViewById(R.id.fm_tvCurrentFM);
    frequencyView2 = (TextView) findViewById(R.id.fm_tvCurrentFM2);
    noStationView = (TextView) findViewById(R.id.fm_tvNoFmCurrent);
    powerButton = (ImageButton) findViewById(R.id.fm_btnPlay);
    scanButton = (Button) findViewById(R.id.fm_btnScan);

    scanButton.setOnClickListener(clickListener);
    findViewById(R.id.fm_btnBack).setOnClickListener(clickListener);
    powerButton.setOnClickListener(clickListener);
    stationList = (ListView) findViewById(R.id.fm_listView);
    stationAdapter = new ChannelAdapter(activity, stations);
    stationList.setAdapter(stationAdapter);

    stationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!powerOn)
          return;
        // A station's id is its frequency, and playback always targets the first device.
        final int freq = stations.get(position).id;
        playStation(deviceAddresses[0], freq);


      }
    });
    stationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press even while the radio is off, so a normal item
        // click does not also fire.
        if (!powerOn)
          return true;
        final int freq = stations.get(position).id;
        showStationMenu(freq);
        return true;
      }
    });
  }

  View.OnClickListener clickListener = new View.OnClickListener() {


    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.fm_btnBack: {
          finish();
          break;
        }
        case R.id.fm_btnScan: {
          if (powerOn)
            startScan();
          break;
        }
        // setPowerUi gets the old state: when the radio is on, true dims the controls, and then
        // the flag flips. When powering on, the frequency is read first if it was never known,
        // which loads the stations afterwards; otherwise the stations are reloaded directly.
        case R.id.fm_btnPlay: {
          if (powerOn) {
            powerOffDevice();
            setPowerUi(powerOn);
            powerOn = !powerOn;
            // --- Set state object ------
            if (bulbState != null) {
              // State 1 means off and state 2 means on, the same test onCreate uses.
              bulbState.setState(1);
            }
          } else {
            powerOnDevice();
            setPowerUi(powerOn);
            powerOn = !powerOn;
            if (frequency == 0)
              readFrequency(deviceAddresses[0]);
            else {
              loadStations(deviceAddresses[0]);
            }
            // ---set state object----
            if (bulbState != null) {
              bulbState.setState(2);
            }
          }
          // The result is refreshed on every toggle, so the caller gets the latest state object
          // however the user leaves.
          setStateResult();
          break;
        }
      }

    }
  };

  /**
   * Result code 1 carries bulbState under the DeviceUniIDs key; bulbState is null when the
   * DevStateInfo extra was absent.
   */
  private void setStateResult() {
    Intent refreshIntent = new Intent();
    refreshIntent.putExtra("DeviceUniIDs", bulbState);
    setResult(1, refreshIntent);
  }

  private void startScan() {
    final BLEPeripheralClient client = ConnectionManager.getInstance().getClient(deviceAddresses[0]);
    if (scanner != null) {
      scanner.stop();
      scanner = null;
    }
    scanner = new FmChannelScanner(client);
    scanner.setCallback(new FmChannelScanner.ScanCallback() {
      @Override
      public void onChannelFound(FmChannelScanner scanner, Integer freq) {
        // A found frequency is shown in thousandths, so 98700 displays as "98.7".
        scanDialog.setMessage((freq.intValue() / 1000f) + "");
      }

      @Override
      public void onProgress(FmChannelScanner scanner, float progress) {
        // The progress fraction becomes a truncated percent: 0.456 shows 45.
        scanDialog.setMessage(getString(R.string.sound_processing) + ((int) (progress * 100)) + "");
      }

      @Override
      public void onError() {
        // On a scanner error the dialog closes and the whole activity finishes.
        scanDialog.dismiss();
        finish();
      }

      @Override
      public void onScanFinished(FmChannelScanner scanner, ArrayList<Integer> channels) {
        scanDialog.dismiss();
        // Stored channels are cleared before the results are handled. When channels were found,
        // they are saved and the first becomes the current frequency; when none were found, the
        // list is reloaded from storage.
        ChannelRepository.clearChannels(activity);
        List<MenuItem> items;
        if (channels.size() > 0) {
          //Save to storage
          int[] frequencies = new int[channels.size()];
          for (int i = 0; i < channels.size(); i++) {
            frequencies[i] = channels.get(i).intValue();
          }
          ChannelRepository.saveChannels(frequencies, activity);
          frequency = frequencies[0];
          items = ChannelRepository.loadChannels(frequencies, activity);
        } else {
          items = ChannelRepository.loadChannels(activity);
        }
        //Update UI
        updateStations(items);
      }

    });
    scanDialog = new ProgressDialog(this);
    scanDialog.setTitle(getString(R.string.sound_scan_title));
    scanDialog.setMessage(getString(R.string.sound_processing) + "");
    scanDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Cancel only stops the scanner; any further callbacks depend on FmChannelScanner.
        scanner.stop();
      }
    });

    scanDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    scanDialog.show();
    // Back and outside touches cannot close the dialog, so only the cancel button or the scanner's
    // own callbacks end it.
    scanDialog.setCancelable(false);
    scanDialog.setCanceledOnTouchOutside(false);
    //Size the dialog relative to the screen
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // The dialog is 40% of the screen height and 80% of the width, so a 1080x1920 screen gives
    // 864x768; the size is applied after show().
    int height = (int) (metrics.heightPixels * 0.4f);
    int width = (int) (metrics.widthPixels * 0.8f);
    scanDialog.getWindow().setLayout(width, height);
    //start scan
    scanner.start();
  }

  /**
   * True fades the controls to 40% opacity and shows the power-off icon; false restores full
   * opacity and the power-on icon.
   */
  private void setPowerUi(boolean dimmed) {
    if (!dimmed) {
      frequencyView.setAlpha(1f);
      stationList.setAlpha(1f);
      scanButton.setAlpha(1f);
      frequencyView2.setAlpha(1f);
      noStationView.setAlpha(1f);
      powerButton.setImageResource(R.drawable.btn_power_on_style);
    } else {
      frequencyView.setAlpha(.4f);
      stationList.setAlpha(.4f);
      scanButton.setAlpha(.4f);
      frequencyView2.setAlpha(.4f);
      noStationView.setAlpha(.4f);
      powerButton.setImageResource(R.drawable.btn_power_off_style);
    }
  }

  private void updateStations(List<MenuItem> items) {
    stations.clear();
    stations.addAll(items);
    // Stations are sorted ascending by id, which is the frequency. An empty list shows the
    // no-station text instead of the list.
    Collections.sort(stations, new Comparator<MenuItem>() {
      @Override
      public int compare(MenuItem lhs, MenuItem rhs) {
        return lhs.id - rhs.id;
      }
    });
    if (stations.size() < 1) {
      noStationView.setVisibility(View.VISIBLE);
      stationList.setVisibility(View.GONE);
    } else {
      noStationView.setVisibility(View.GONE);
      stationList.setVisibility(View.VISIBLE);
    }
    frequencyView.setText((frequency / 1000f) + "");
    stationAdapter.setSelectedFrequency(frequency);
    stationAdapter.notifyDataSetChanged();
  }

  /**
   * The action sheet has a single Rename entry with id 1.
   */
  private void showStationMenu(final int chId) {
    List<MenuItem> items = new ArrayList<>();
    MenuItem item = new MenuItem(1, getString(R.string.txt_Rename));
    items.add(item);
    ActionSheetPopup popup = new ActionSheetPopup(activity) {
      @Override
      public void onItemSelected(int position, MenuItem item) {
        if (item.id == 1) { //Rename
          renameStation(chId);
        }
      }
    };
    popup.setItems(items);
    popup.show(rootLayout);
  }

  private void renameStation(final int chId) {
    String title = activity.getString(R.string.sound_fm_station_name);
    String message = activity.getString(R.string.sound_fm_station_name_input);
    activity.showInputDialog(title, message, "", new InputCallback() {
      @Override
      public void onInput(String name) {
        // The name is stored first, then every list entry with this id is replaced, so the list
        // matches storage without a reload.
        ChannelRepository.renameChannel(chId, name, activity);
        MenuItem newItem = new MenuItem(chId, name);
        for (int i = 0; i < stations.size(); i++) {
          MenuItem item = stations.get(i);
          if (item.id == chId) {
            stations.set(i, newItem);
          }
        }
        stationAdapter.notifyDataSetChanged();
      }
    });
  }

  private void playStation(String deviceAddr, final int freq) {
    showProgress(getString(R.string.txt_Loading));
    new AsyncTask<String, Void, OperationResult<Boolean>>() {
      @Override
      protected OperationResult<Boolean> doInBackground(String... params) {
        ConnectionManager cm = ConnectionManager.getInstance();
        BLEPeripheralClient client = cm.getClient(params[0]);
        return BulbCommands.sendAndVerify(client, freq);
      }

      @Override
      protected void onPostExecute(OperationResult<Boolean> result) {
        dismissProgress();
        // For any other code, the previous frequency and selection stay as they were.
        if (result.getCode() == 200) {
          frequency = freq;
          stationAdapter.setSelectedFrequency(frequency);
          stationAdapter.notifyDataSetChanged();
          frequencyView.setText((frequency / 1000f) + "");
        }
      }
    }.execute(deviceAddr);
  }


  private boolean powerOnDevice() {
    ConnectionManager cm = ConnectionManager.getInstance();
    return cm.sendToAll(deviceAddresses, POWER_ON);
  }

  private boolean powerOffDevice() {
    ConnectionManager cm = ConnectionManager.getInstance();
    return cm.sendToAll(deviceAddresses, POWER_OFF);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fmradio);
    deviceAddresses = getIntent().getStringArrayExtra("DeviceUniIDs"); // Get selected devices
    bulbState = (RGBCWSpeakerBulbStateInfo) getIntent().getSerializableExtra("DevStateInfo"); //Get current state object
    // Without a ConnectionManager, the method returns after setting the layout, with no views or
    // listeners initialised.
    if (ConnectionManager.getInstance() == null) {
      return;
    }
    initViews();
    // State 2 means on: the controls get full opacity and the frequency is read. Otherwise they
    // are dimmed and nothing is read until the user powers on.
    if (bulbState != null && bulbState.getState() == 2) {
      powerOn = true;
      setPowerUi(false);
      readFrequency(deviceAddresses[0]);
    } else {
      powerOn = false;
      setPowerUi(true);
    }

  }

  private void readFrequency(String deviceAddr) {
    showProgress(getString(R.string.txt_Loading));
    new AsyncTask<String, Void, OperationResult<Integer>>() {
      @Override
      protected OperationResult<Integer> doInBackground(String... params) {
        ConnectionManager cm = ConnectionManager.getInstance();
        BLEPeripheralClient client = cm.getClient(params[0]);
        try {
          // The task waits 200 ms before reading; an interrupt is reported and the read still goes
          // ahead.
          Thread.sleep(200);
        } catch (InterruptedException e) {
          CrashReporter.report(e);
        }
        return BulbCommands.readInt32Value(client);
      }

      @Override
      protected void onPostExecute(OperationResult<Integer> result) {
        dismissProgress();
        if (result.getCode() == 200) {
          frequency = result.getValue();
          frequencyView.setText((frequency / 1000f) + "");
        } else {
          // A failed read clears the display but keeps the old frequency value, and the station
          // list is loaded either way.
          frequencyView.setText("");
        }
        loadStations(deviceAddresses[0]);
      }
    }.execute(deviceAddr);
  }

  //Read the stored channel list from the device
  private void loadStations(final String deviceAddr) {
    showProgress(getString(R.string.txt_Loading));
    new AsyncTask<String, Void, OperationResult<int[]>>() {
      @Override
      protected OperationResult<int[]> doInBackground(String... params) {
        try {
          Thread.sleep(200);
        } catch (InterruptedException e) {
          CrashReporter.report(e);
        }
        ConnectionManager cm = ConnectionManager.getInstance();
        BLEPeripheralClient client = cm.getClient(params[0]);
        return BulbCommands.readIntValues(client);
      }

      @Override
      protected void onPostExecute(OperationResult<int[]> result) {
        dismissProgress();
        List<MenuItem> items;
        if (result.getCode() == 200) {
          int[] channels = result.getValue();
          // A non-empty device list replaces the stored channels, while an empty or failed read
          // falls back to the stored list.
          if (channels.length > 0) {
            //save into storage
            ChannelRepository.clearChannels(activity);
            ChannelRepository.saveChannels(channels, activity);
            items = ChannelRepository.loadChannels(channels, activity);
          } else {
            items = ChannelRepository.loadChannels(activity);
          }
        } else {
          items = ChannelRepository.loadChannels(activity);
        }
        //update ui
        updateStations(items);
      }
    }.execute(deviceAddr);
  }


}
