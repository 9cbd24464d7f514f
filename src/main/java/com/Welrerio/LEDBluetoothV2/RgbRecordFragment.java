/*
 * Turns microphone levels into LED commands: once RECORD_AUDIO is granted, the fragment binds
 * RecordService, and the service reports a color and an intensity for each level. The level
 * callback updates a circle view and hands the color to sendLedColor, which picks a command by
 * device type and minimum device version and queues it on a timed sender. onCreateView starts that
 * sender before asking for the permission, so a queue exists when levels begin. A correction bar
 * tunes the service's sensitivity live and is saved when a drag ends, and onDestroy unbinds the
 * service and stops the sender.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.COMM.TimedCommandSender;
import com.Welrerio.LEDBluetoothV2.Common.PrefsStore;
import com.Welrerio.LEDBluetoothV2.Record.RecordService;
import com.Welrerio.LEDBluetoothV2.View.CircleView;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;
import java.util.Random;

import com.lanlevio.camera.MathUtils;
import smb.android.color.ColorUtils;

public class RgbRecordFragment extends Fragment {

  int deviceType;
  String[] deviceIds;
  /**
   * Used when the fragment has no arguments; values below 2 select the older command formats for
   * types 3 and 20.
   */
  int minVersion = 255;
  RgbRecordFragment self = this;
  private TextView noteText;
  private CircleView circleView;
  RecordService.RecordBinder recordBinder;
  RecordService.LevelListener recordCallback;
  private SeekBar correctionBar;
  private ServiceConnection serviceConnection;
  private TimedCommandSender sender;
  Random random = new Random();
  /**
   * Default display, read in onCreateView before initViews sizes an image from its width.
   */
  private Display display;

  /**
   * With the permission, the note shows the mic hint and the service is bound at once. Without it,
   * the note asks for the permission and binding waits for a granted result under request code
   * 112.
   */
  private void checkRecordPermission() {
    LEDControlTabFragmentActivityBase activity =
      (LEDControlTabFragmentActivityBase) self.getActivity();
    boolean hasRecord = activity.hasPermission("android.permission.RECORD_AUDIO");
    if (!hasRecord) {
      noteText.setText(self.getActivity().getString(R.string.permission_record));
      activity.requestPermissionIfNeeded(
        "android.permission.RECORD_AUDIO", self.getActivity().getString(R.string.permission_record),
        112, new LEDControlTabFragmentActivityBase.PermissionCallback() {//权限申请的结果

          @Override
          public void onResult(boolean granted) {
            if (granted) {
              bindRecordService();
            } else {
              noteText.setText(self.getActivity().getString(R.string.permission_record));
            }
          }
        });
    } else {
      noteText.setText(self.getActivity().getString(R.string.MicRecord_Note));
      bindRecordService();
    }
  }

  /**
   * Reuses one connection object so that onDestroy unbinds the same one; BIND_AUTO_CREATE creates
   * the service if it is not running.
   */
  private void bindRecordService() {
    Intent intent = new Intent(self.getActivity(), RecordService.class);
    if (serviceConnection == null) {
      serviceConnection = new RecordServiceConnection();
    }
    getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
  }

  /**
   * Replaces any running sender; each queued command goes to all ids in deviceIds.
   */
  private void startCommandSender() {
    if (sender != null) {
      sender.stop();
      sender = null;
    }

    sender = new TimedCommandSender() {
      @Override
      public void send(byte[] command) {
        ConnectionManager manager = ConnectionManager.getInstance();
        if (manager != null) { manager.sendToAll(deviceIds, command); }
      }
    };
    sender.start(100, 1);
  }

  /**
   * Colors with any channel equal to 221, 204, 187, 153, 136 or 86 are dropped without sending, so
   * rgb(221,10,10) is skipped while rgb(220,10,10) goes on. lightValue is used only by types 68,
   * 226 and 225.
   */
  private void sendLedColor(int color, int lightValue) {
    int r = Color.red(color);
    int g = Color.green(color);
    int b = Color.blue(color);

    if (r != 221 && g != 221 && b != 221 &&
      r != 204 && g != 204 && b != 204 && r != 187 && g != 187 && b != 187 &&
      r != 153 && g != 153 && b != 153 && r != 136 && g != 136 && b != 136 &&
      r != 86 && g != 86 && b != 86) {

      // Nothing is sent until startCommandSender has run or after onDestroy has stopped the sender.
      if (sender == null) {
        return;
      }
      byte[] cmd;

      // Type 19 always uses the six-byte form, type 3 uses it only from version 2, and type 20
      // switches from the level form to the sixteen form at version 2.
      if (deviceType != 19) {
        if (deviceType == 68) {
          cmd = LedCommandCodec.buildTailedAltCommand(r, g, b, lightValue, (byte) -16);
        } else if (deviceType != 3) {
          if (deviceType == 20) {
            if (minVersion < 2) {
              cmd = LedCommandCodec.buildLevelCommand(r, g, b);
            } else {
              cmd = LedCommandCodec.buildSixteenCommand(r, g, b);
            }
          } else if (deviceType == 226) {
            // Picks one of three patterns for the first two channels: light and 0, 0 and light, or
            // light on both; blue is kept.
            int val = Math.abs(random.nextInt()) % 3;
            int w1;
            int w2;
            if (val == 0) {
              w1 = lightValue;
              w2 = 0;
            } else if (val == 1) {
              w1 = 0;
              w2 = lightValue;
            } else {
              w2 = lightValue;
              w1 = w2;
            }
            cmd = LedCommandCodec.buildTailedAltCommand(w1, w2, b, lightValue, (byte) -16);
          } else if (deviceType == 225) {
            cmd = LedCommandCodec.buildTailedAltCommand(lightValue, lightValue, lightValue, lightValue, (byte) -16);
          } else if (deviceType == 84) {
            cmd = LedCommandCodec.buildEighteenCommand(r, g, b);
          } else {
            cmd = LedCommandCodec.buildSixteenCommand(r, g, b);
          }
        } else if (minVersion < 2) {
          cmd = LedCommandCodec.buildTripleCommand(r, g, b);
        } else {
          cmd = LedCommandCodec.buildSixByteCommand(r, g, b);
        }
      } else {
        cmd = LedCommandCodec.buildSixByteCommand(r, g, b);
      }

      sender.enqueue(cmd);
    }
  }

  private void initViews(View root) {
    noteText = root.findViewById(R.id.fragment_record_tvNote);
    circleView = root.findViewById(R.id.fragment_record_CircleView);
    ImageView macImage = root.findViewById(R.id.fragment_record_imgMac);
    correctionBar = root.findViewById(R.id.fragment_record_seekBarCorrection);
    //调整Mac的ImageView的大小
    int width = display.getWidth() / 3;
    ViewGroup.LayoutParams lp = macImage.getLayoutParams();
    lp.width = width;
    lp.height = width;
    macImage.setLayoutParams(lp);
    //读取保存的音频强度矫正值到Seekbar
    int macCorrection = PrefsStore.getInstance().getMacCorrection();
    // -1 means no correction was saved, so the layout's default progress stays. The listener is
    // attached afterwards, so this restore is not sent to the service.
    if (macCorrection != -1) {
      correctionBar.setProgress(macCorrection);
    }
    //矫正seekbar的改变监听
    SeekBar.OnSeekBarChangeListener correctionListener =
      new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Applied live only while bound; onServiceConnected pushes the bar's value when the
          // binding arrives.
          if (recordBinder != null) {
            recordBinder.setSensitivity(progress);
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          PrefsStore.getInstance().setMacCorrection(seekBar.getProgress());
        }
      };
    correctionBar.setOnSeekBarChangeListener(correctionListener);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = LayoutInflater.from(self.getActivity()).inflate(R.layout.fragment_record, null);
    if (getArguments() != null) {
      ArrayList<String> ids = getArguments().getStringArrayList("DeviceUniIDs");
      deviceIds = new String[ids.size()];
      deviceIds = ids.toArray(deviceIds);
      deviceType = getArguments().getInt("DeviceType");
      // A missing key reads as 0, which is below the version 2 threshold.
      minVersion = getArguments().getInt("MinDeviceVersion");
    }

    display = getActivity().getWindowManager().getDefaultDisplay();
    initViews(view);

    recordCallback = new RecordService.LevelListener() {
      @Override
      public void onLevelChanged(int color, float intensity) {
        // Intensity is mapped onto an opacity; at or below 0.36 the level is still set, but the
        // circle is hidden.
        float alpha = MathUtils.clampedLerp(0.0F, 1.0F, 0.36F, 0.9F, intensity);
        if (alpha > 0.36F) {
          circleView.setVisibility(View.VISIBLE);
          circleView.setLevel(alpha, color);
        } else if (!(alpha > 0.36F)) {
          circleView.setLevel(alpha, color);
          circleView.setVisibility(View.INVISIBLE);
        }

        // Type 227 gets a dimmed color and a light value of alpha times 35. Other types get
        // intensity scaled by 255, so 0.5 gives 127 after truncation.
        if (deviceType == 227) {
          alpha = ColorUtils.interpolate(0.0F, 1.0F, 0.0F, 0.15F, intensity);
          color = ColorUtils.withBrightness(color, alpha);
          sendLedColor(color, (int) (alpha * 35.0F));
        } else {
          sendLedColor(color, (int) (intensity * 255.0F));
        }
      }
    };
    // The sender must exist before binding, because sendLedColor drops levels while it is null.
    startCommandSender();
    checkRecordPermission();
    return view;
  }

  /**
   * Clears the binder, unbinds the service and stops the sender before super.onDestroy().
   */
  @Override
  public void onDestroy() {
    if (recordBinder != null) {
      recordBinder = null;
    }
    if (serviceConnection != null) {
      self.getActivity().unbindService(serviceConnection);
      serviceConnection = null;
    }
    if (sender != null) {
      sender.stop();
      sender = null;
    }
    super.onDestroy();
  }

  /**
   * On connect, attaches the level callback, passes type, version and ids to the service, and
   * applies the current correction value. A null binder is ignored, and a disconnect leaves
   * recordBinder set.
   */
  class RecordServiceConnection implements ServiceConnection {
    @Override//绑定服务
    public void onServiceConnected(ComponentName name, IBinder service) {
      if (service != null) {
        recordBinder = (RecordService.RecordBinder) service;
        if (recordCallback != null) {
          recordBinder.setLevelListener(recordCallback);
        }
        recordBinder.configure(deviceType, minVersion, deviceIds);
        recordBinder.setSensitivity(correctionBar.getProgress());
      }
    }

    @Override//服务连接断开
    public void onServiceDisconnected(ComponentName name) {
    }
  }
}
