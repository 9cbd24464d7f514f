/*
 * Drives a color tab for LED devices: a hue wheel, a brightness bar and five saved color slots all
 * feed one selected color, which is scaled by the bar's brightness, shown in the preview and RGB
 * readout, and sent to every device in deviceIds. selectedColor holds the chosen color and the bar
 * holds the brightness factor, so each input path recomputes the output as
 * withBrightness(selectedColor, progress / 100). Slots persist color and brightness separately
 * through PrefsStore, and a stored color of 0 means the slot is empty. The device type picks the
 * command format, and one type goes through a timed queue that is created in onCreateView and
 * stopped in onDestroy.
 */
package com.Welrerio.LEDBluetoothV2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.COMM.TimedCommandSender;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Common.PrefsStore;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.UserControl.ColorEditPopup;
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheel;
import com.Welrerio.LEDBluetoothV2.View.RGBView;
import com.Welrerio.LEDBluetoothV2.View.RoundedImageView;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;
import java.util.HashMap;

import smb.android.color.BitmapUtils;
import smb.android.color.ColorUtils;

public class ColorTabFragment extends Fragment {

  /**
   * Target device ids from the arguments; stays null when the fragment has no arguments.
   */
  String[] deviceIds;
  /**
   * Selects the command builder in sendColor; it stays 0 when no arguments were given.
   */
  int deviceType;
  HSVColorWheel colorWheel;
  RGBView rgbView;
  BorderTextView previewView;
  RelativeLayout slotLayout1;
  RelativeLayout slotLayout2;
  RelativeLayout slotLayout3;
  RelativeLayout slotLayout4;
  RelativeLayout slotLayout5;
  RoundedImageView slotImage1;
  RoundedImageView slotImage2;
  RoundedImageView slotImage3;
  RoundedImageView slotImage4;
  RoundedImageView slotImage5;
  SeekBar brightnessBar;
  TextView brightnessLabel;
  TextView slotLabel1;
  TextView slotLabel2;
  TextView slotLabel3;
  TextView slotLabel4;
  TextView slotLabel5;
  private FrameLayout rootLayout;
  /**
   * Consulted by getSwatch; when it is null or lacks a color, a fresh bitmap is built.
   */
  private HashMap<Integer, Bitmap> bitmapCache;
  /**
   * Used for device type 84 only, the one type that is queued in sendColor; it is replaced on each
   * onCreateView and stopped in onDestroy.
   */
  private TimedCommandSender sender;
  ColorTabFragment self = this;
  /**
   * Color last chosen from the wheel, a slot, the picker or the device state; outgoing colors are
   * this value scaled by the brightness bar.
   */
  int selectedColor = 0;
  SeekBar.OnSeekBarChangeListener brightnessListener =
    new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is treated as a percentage, so 40 gives a factor of 0.4 applied to
        // selectedColor.
        float brightness = progress / 100.0F;
        int color = ColorUtils.withBrightness(selectedColor, brightness);
        brightnessLabel.setText(String.valueOf(progress));
        updatePreview(color);
        // Programmatic setProgress calls from setColor, slot selection and applyDeviceState also
        // land here with fromUser false; they refresh the label and preview but send nothing.
        if (fromUser) { sendColor(color); }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends the final value once more when the drag ends, whatever onProgressChanged already
        // sent.
        float brightness = seekBar.getProgress() / 100.0F;
        int color = ColorUtils.withBrightness(selectedColor, brightness);
        brightnessLabel.setText(String.valueOf(seekBar.getProgress()));
        updatePreview(color);
        sendColor(color);
      }
    };

  /**
   * Maps a slot view to its stored color under index 1 to 5, with 0 as the default meaning an
   * empty slot; a view that is none of the five yields Color.BLUE.
   */
  private int getSlotColor(ImageView slot) {
    int color;
    if (slot == slotImage1)
      color = PrefsStore.getInstance().getRgbDiyColor(1, 0);
    else if (slot == slotImage2)
      color = PrefsStore.getInstance().getRgbDiyColor(2, 0);
    else if (slot == slotImage3)
      color = PrefsStore.getInstance().getRgbDiyColor(3, 0);
    else if (slot == slotImage4)
      color = PrefsStore.getInstance().getRgbDiyColor(4, 0);
    else {
      color = Color.BLUE;
      if (slot == slotImage5) {
        color = PrefsStore.getInstance().getRgbDiyColor(5, 0);
      }
    }
    return color;
  }

  /**
   * Saves selectedColor together with the bar's current brightness, so a later tap on the slot can
   * restore both the wheel and the bar.
   */
  private void storeSlotCurrent(ImageView slot, TextView label) {
    float brightness = brightnessBar.getProgress() / 100.0F;
    storeSlot(slot, label, selectedColor, brightness);
  }

  /**
   * Writes color and brightness under the same slot index and then redraws that slot; a view that
   * is not a slot writes nothing but is still redrawn.
   */
  private void storeSlot(ImageView slot, TextView label, int color, float brightness) {
    if (slot == slotImage1) {
      PrefsStore.getInstance().setRgbDiyColor(1, color);
      PrefsStore.getInstance().setRgbDiyLight(1, brightness);
    } else if (slot == slotImage2) {
      PrefsStore.getInstance().setRgbDiyColor(2, color);
      PrefsStore.getInstance().setRgbDiyLight(2, brightness);
    } else if (slot == slotImage3) {
      PrefsStore.getInstance().setRgbDiyColor(3, color);
      PrefsStore.getInstance().setRgbDiyLight(3, brightness);
    } else if (slot == slotImage4) {
      PrefsStore.getInstance().setRgbDiyColor(4, color);
      PrefsStore.getInstance().setRgbDiyLight(4, brightness);
    } else if (slot == slotImage5) {
      PrefsStore.getInstance().setRgbDiyColor(5, color);
      PrefsStore.getInstance().setRgbDiyLight(5, brightness);
    }
    refreshSlot(slot, label);
  }

  /**
   * Restores a slot on tap: the wheel and selectedColor get the stored color, the bar gets the
   * stored brightness, and the scaled color is shown and sent. For example, a stored brightness of
   * 0.75 gives progress 75 and withBrightness(color, 0.75).
   */
  private void onSlotSelected(RelativeLayout layout) {
    int color = 0;
    float brightness = -1.0F;
    RoundedImageView slotImage;
    if (layout == slotLayout1) {
      color = getSlotColor(slotImage1);
      slotImage = slotImage1;
      brightness = getSlotBrightness(slotImage);
    } else if (layout == slotLayout2) {
      color = getSlotColor(slotImage2);
      slotImage = slotImage2;
      brightness = getSlotBrightness(slotImage);
    } else if (layout == slotLayout3) {
      color = getSlotColor(slotImage3);
      slotImage = slotImage3;
      brightness = getSlotBrightness(slotImage);
    } else if (layout == slotLayout4) {
      color = getSlotColor(slotImage4);
      slotImage = slotImage4;
      brightness = getSlotBrightness(slotImage);
    } else if (layout == slotLayout5) {
      color = getSlotColor(slotImage5);
      slotImage = slotImage5;
      brightness = getSlotBrightness(slotImage);
    }
    // A stored color of 0 marks a slot that was never saved; an unknown layout also leaves color
    // at 0 and lands here.
    if (color == 0) {
      Toast.makeText(
        getActivity(), R.string.RGBVCtrller_DIY_note, Toast.LENGTH_LONG).show();
    } else {
      int scaledColor = ColorUtils.withBrightness(color, brightness);
      // selectedColor must change before setProgress, because the bar's listener rebuilds the
      // preview from it.
      selectedColor = color;
      colorWheel.setColor(color);
      int progress = Math.round(brightness * 100.0F);
      brightnessBar.setProgress(progress);
      // The bar's listener does not run when the progress is unchanged, so the preview is set here.
      updatePreview(scaledColor);
      sendColor(scaledColor);
    }
  }

  /**
   * Opens the picker on the color currently being sent. The confirmed color replaces selectedColor
   * and resets the bar through setColor before it is sent.
   */
  private void openColorPicker() {
    float brightness = brightnessBar.getProgress() / 100.0F;
    int color = ColorUtils.withBrightness(selectedColor, brightness);
    new ColorEditPopup(getActivity(), color) { //颜色选择弹出框
      @Override
      public void onColorChanged(int r, int g, int b) {
      }

      @Override
      public void onColorConfirmed(int r, int g, int b) {
        int color = Color.rgb(r, g, b);
        setColor(color);
        sendColor(color);
      }
    }.show(rootLayout, Gravity.CENTER, 0, 0);
  }

  /**
   * Redraws all five slots from their stored values once the views are bound.
   */
  private void refreshSlotLabels() {
    refreshSlot(slotImage1, slotLabel1);
    refreshSlot(slotImage2, slotLabel2);
    refreshSlot(slotImage3, slotLabel3);
    refreshSlot(slotImage4, slotLabel4);
    refreshSlot(slotImage5, slotLabel5);
  }

  /**
   * Returns the stored brightness factor of a slot, or -1 when nothing is stored or the view is
   * not a slot.
   */
  private float getSlotBrightness(ImageView slot) {
    float brightness = -1.0F;
    if (slot == slotImage1)
      brightness = PrefsStore.getInstance().getRgbDiyLight(1, brightness);
    else if (slot == slotImage2)
      brightness = PrefsStore.getInstance().getRgbDiyLight(2, brightness);
    else if (slot == slotImage3)
      brightness = PrefsStore.getInstance().getRgbDiyLight(3, brightness);
    else if (slot == slotImage4)
      brightness = PrefsStore.getInstance().getRgbDiyLight(4, brightness);
    else if (slot == slotImage5)
      brightness = PrefsStore.getInstance().getRgbDiyLight(5, brightness);
    return brightness;
  }

  /**
   * Binds all views and wires the input: wheel changes and slot taps send at once, long presses
   * save the current color into a slot, and tapping the RGB readout opens the picker.
   */
  private void initViews(View view) {
    rootLayout = view.findViewById(R.id.fragment_rgb_wheel_layoutRoot);
    slotLabel1 = view.findViewById(R.id.fragment_rgb_wheel_tvfish_cs1);
    slotLabel2 = view.findViewById(R.id.fragment_rgb_wheel_tvfish_cs2);
    slotLabel3 = view.findViewById(R.id.fragment_rgb_wheel_tvfish_cs3);
    slotLabel4 = view.findViewById(R.id.fragment_rgb_wheel_tvfish_cs4);
    slotLabel5 = view.findViewById(R.id.fragment_rgb_wheel_tvfish_cs5);
    slotLayout1 = view.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs1);
    slotLayout2 = view.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs2);
    slotLayout3 = view.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs3);
    slotLayout4 = view.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs4);
    slotLayout5 = view.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs5);
    slotImage1 = view.findViewById(R.id.fragment_rgb_wheel_ivfish_cs1);
    slotImage2 = view.findViewById(R.id.fragment_rgb_wheel_ivfish_cs2);
    slotImage3 = view.findViewById(R.id.fragment_rgb_wheel_ivfish_cs3);
    slotImage4 = view.findViewById(R.id.fragment_rgb_wheel_ivfish_cs4);
    slotImage5 = view.findViewById(R.id.fragment_rgb_wheel_ivfish_cs5);
    colorWheel = view.findViewById(R.id.fragment_rgb_wheel_hSVColorWheel1);
    rgbView = view.findViewById(R.id.fragment_rgb_wheel_rGBView1);
    previewView = view.findViewById(R.id.fragment_rgb_wheel_tvColorPrivew);
    brightnessBar = view.findViewById(R.id.fragment_rgb_wheel_seekBarLight);
    brightnessLabel = view.findViewById(R.id.fragment_rgb_wheel_tvLightValue);
    brightnessBar.setOnSeekBarChangeListener(brightnessListener);
    colorWheel.setListener(
      new HSVColorWheel.ColorListener() {

        @Override
        public void onColorSelected(Integer wheelColor) {
          // The wheel color is stored as is, and only the outgoing copy is scaled by the bar.
          float brightness = brightnessBar.getProgress() / 100.0F;
          ColorTabFragment.this.selectedColor = wheelColor;
          AppLog.log("----colorSelected color :" + wheelColor);
          int color = ColorUtils.withBrightness(wheelColor, brightness);
          AppLog.log("----colorSelected c :" + wheelColor);
          updatePreview(color);
          sendColor(color);
        }
      });
    View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onSlotSelected((RelativeLayout) view);
        AppLog.log("clickListener_layout");
      }
    };
    slotLayout1.setOnClickListener(clickListener);
    slotLayout2.setOnClickListener(clickListener);
    slotLayout3.setOnClickListener(clickListener);
    slotLayout4.setOnClickListener(clickListener);
    slotLayout5.setOnClickListener(clickListener);
    View.OnLongClickListener longClickListener =
      new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          RoundedImageView slotImage;
          TextView slotLabel;
          if (view == slotLayout1) {
            slotImage = slotImage1;
            slotLabel = slotLabel1;
          } else if (view == slotLayout2) {
            slotImage = slotImage2;
            slotLabel = slotLabel2;
          } else if (view == slotLayout3) {
            slotImage = slotImage3;
            slotLabel = slotLabel3;
          } else if (view == slotLayout4) {
            slotImage = slotImage4;
            slotLabel = slotLabel4;
          } else {
            if (view != slotLayout5) {
              return false;
            }
            slotImage = slotImage5;
            slotLabel = slotLabel5;
          }
          storeSlotCurrent(slotImage, slotLabel);
          return true;
        }
      };
    slotLayout1.setOnLongClickListener(longClickListener);
    slotLayout2.setOnLongClickListener(longClickListener);
    slotLayout3.setOnLongClickListener(longClickListener);
    slotLayout4.setOnLongClickListener(longClickListener);
    slotLayout5.setOnLongClickListener(longClickListener);
    // Shows the current selectedColor on the new wheel; on first creation that is 0.
    colorWheel.setColor(selectedColor);
    rgbView.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          openColorPicker();
        }
      });
  }

  /**
   * Empty slots show a solid bitmap of color 0 and keep their label text. Filled slots show the
   * color at full brightness and a percent label, so a brightness of 0.75 shows 75%.
   */
  private void refreshSlot(ImageView slot, TextView label) {
    int color = getSlotColor(slot);
    float brightness = getSlotBrightness(slot);
    if (color == 0) {
      slot.setImageBitmap(BitmapUtils.createSolidBitmap(200, 200, 0));
      label.setVisibility(View.VISIBLE);
    } else {
      int fullColor = ColorUtils.withBrightness(color, 1.0F);
      slot.setImageBitmap(getSwatch(fullColor));
      label.setVisibility(View.VISIBLE);
      label.setText(Math.round(brightness * 100.0F) + "%");
    }
  }

  /**
   * Applies a whole color: the wheel and selectedColor take it, and the bar is set to its HSV
   * value. For example, rgb(128,0,0) has a value of about 0.50, giving progress 50; pure black has
   * value 0, so the bar is set to 100 instead.
   */
  private void setColor(int color) {
    updatePreview(color);
    colorWheel.setColor(color);
    selectedColor = color;
    float[] hsv = new float[3];
    Color.colorToHSV(color, hsv);
    float value = hsv[2];
    if (value == 0.0F) {
      value = 1.0F;
    }
    brightnessBar.setProgress(Math.round(value * 100.0F));
    brightnessLabel.setText(String.valueOf(Math.round(value * 100.0F)));
  }

  /**
   * The null checks let this run before the views are bound, as applyDeviceState can.
   */
  private void updatePreview(int color) {
    int r = Color.red(color);
    int g = Color.green(color);
    int b = Color.blue(color);
    if (previewView != null) {
      previewView.setBackgroundColor(color);
    }
    if (rgbView != null) {
      rgbView.setRgb(r, g, b);
    }
  }

  /**
   * Builds the command for deviceType from the color's channels. Types 3 and 19, the group 20, 21,
   * 52, 245, 35, 36, 22 and 227, and type 68 are sent directly to all devices; type 84 is queued
   * on the timed sender; any other type sends nothing. When a direct send returns false, the
   * hosting activity is finished.
   */
  private void sendColor(int color) {
    int r = Color.red(color);
    int g = Color.green(color);
    int b = Color.blue(color);
    if (deviceType != 3 && deviceType != 19) {
      if (deviceType != 20 && deviceType != 21 && deviceType != 52 && deviceType != 245 && deviceType != 35 && deviceType != 36 && deviceType != 22 && deviceType != 227) {
        if (deviceType != 68) {
          if (deviceType == 84) {
            byte[] cmd = LedCommandCodec.buildDefaultCommand(r, g, b);
            sender.enqueue(cmd);
          }
          // Reached after queuing for type 84 and for unlisted types.
          return;
        } else {
          byte[] cmd = LedCommandCodec.buildTailedCommand(r, g, b, 0, (byte) -16);
          if (ConnectionManager.getInstance().sendToAll(deviceIds, cmd)) {
            return;
          }
        }
      } else {
        byte[] cmd = LedCommandCodec.buildLevelCommand(r, g, b);
        if (ConnectionManager.getInstance().sendToAll(deviceIds, cmd)) {
          return;
        }
      }
    } else {
      byte[] cmd = LedCommandCodec.buildTripleCommand(r, g, b);
      if (ConnectionManager.getInstance().sendToAll(deviceIds, cmd)) {
        return;
      }
    }
    getActivity().finish();
  }

  /**
   * Returns the cached bitmap for this color when one exists, otherwise a new 200 by 200 solid
   * bitmap.
   */
  private Bitmap getSwatch(int color) {
    if (bitmapCache != null && bitmapCache.containsKey(color)) {
      return bitmapCache.get(color);
    }
    return BitmapUtils.createSolidBitmap(200, 200, color);
  }

  /**
   * Reads the device ids and type from the arguments before initViews, so sends use them. It then
   * starts a fresh timed sender that forwards each queued command to all devices.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_rgb_wheel, null);
    if (getArguments() != null) {
      ArrayList<String> ids = getArguments().getStringArrayList("DeviceUniIDs");
      deviceIds = new String[ids.size()];
      deviceIds = ids.toArray(deviceIds);
      deviceType = getArguments().getInt("DeviceType");
    }
    initViews(view);
    refreshSlotLabels();
    // A sender left over from an earlier view creation is stopped first, so only one runs.
    if (sender != null) {
      sender.stop();
      sender = null;
    }
    sender = new TimedCommandSender() {
      @Override
      public void send(byte[] command) {
        ConnectionManager manager = ConnectionManager.getInstance();
        if (manager != null) { manager.sendToAll(ColorTabFragment.this.deviceIds, command); }
      }
    };
    sender.start(100, 1);
    return view;
  }

  /**
   * Mirrors setColor for a reported device state but tolerates views that are not yet created; a
   * null state is ignored, and nothing is sent.
   */
  public void applyDeviceState(RGBWDeviceStateInfo deviceState) {
    if (deviceState == null) {
      return;
    }
    int color = deviceState.getColor();
    updatePreview(color);
    if (colorWheel != null) {
      colorWheel.setColor(color);
    }
    selectedColor = color;
    float[] hsv = new float[3];
    Color.colorToHSV(color, hsv);
    float value = hsv[2];
    if (value == 0.0F) {
      value = 1.0F;
    }
    if (brightnessBar != null) {
      brightnessBar.setProgress(Math.round(value * 100.0F));
    }
    if (brightnessLabel != null) {
      brightnessLabel.setText(String.valueOf(Math.round(value * 100.0F)));
    }
  }

  @Override
  public void onDestroy() {
    // The timed sender is stopped and dropped before super.onDestroy() runs.
    if (sender != null) {
      sender.stop();
      sender = null;
    }
    super.onDestroy();
  }
}
