/*
 * Drives a colour-wheel control screen for a set of LED devices. It turns wheel picks, seek-bar
 * brightness, a colour-edit popup and five saved colour slots into commands that ConnectionManager
 * sends to every id in deviceUniIds. The shared field selectedColor picks the send path: 0 means
 * white handled as a brightness-only command through sendBrightness, Color.WHITE means white sent
 * as a scaled RGB value, and any other value is a colour scaled by the seek-bar ratio and sent by
 * sendColor. deviceType, read from the fragment arguments in onCreateView, chooses which
 * LedCommandCodec builder encodes each command. Slots keep colour and brightness in PrefsStore
 * under indexes 1 to 5: a tap recalls and sends a slot, and a long press stores the current state
 * into it.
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
import com.Welrerio.LEDBluetoothV2.Common.PrefsStore;
import com.Welrerio.LEDBluetoothV2.UserControl.ColorEditPopup;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheelCopyForDiodeDynamics;
import com.Welrerio.LEDBluetoothV2.View.RGBView;
import com.Welrerio.LEDBluetoothV2.View.RoundedImageView;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;
import java.util.HashMap;

import smb.android.color.BitmapUtils;
import smb.android.color.ColorUtils;

public class LEDRGBFragmentForDiodeDynamics extends Fragment {
    /**
     * Ids every command is broadcast to, filled from the "DeviceUniIDs" argument and left null
     * when the fragment has no arguments.
     */
    String[] deviceUniIds;
    /**
     * Type code from the "DeviceType" argument, compared against fixed lists in sendColor and
     * sendBrightness to pick an encoder; it is 0 when no arguments were given, and no list
     * contains 0.
     */
    int deviceType;
    HSVColorWheelCopyForDiodeDynamics colorWheel;
    RGBView rgbView;
    SeekBar brightnessSeekBar;
    TextView lightValueText;
    RelativeLayout colorSlotLayout1;
    RelativeLayout colorSlotLayout2;
    RelativeLayout colorSlotLayout3;
    RelativeLayout colorSlotLayout4;
    RelativeLayout colorSlotLayout5;
    RoundedImageView colorSlotImage1;
    RoundedImageView colorSlotImage2;
    RoundedImageView colorSlotImage3;
    RoundedImageView colorSlotImage4;
    RoundedImageView colorSlotImage5;
    TextView colorSlotText1;
    TextView colorSlotText2;
    TextView colorSlotText3;
    TextView colorSlotText4;
    TextView colorSlotText5;
    /**
     * Color.WHITE is 0xFFFFFFFF, which as an int equals -1, so the checks against -1 elsewhere
     * match the white state that setColorFromRgb sets.
     */
    int selectedColor = 0;
    /**
     * getCachedBitmap consults this map before drawing a new swatch and skips the lookup while the
     * map is null.
     */
    private HashMap<Integer, Bitmap> bitmapCache;
    /**
     * Runs on every progress change, including those made by setProgress in code; only changes
     * with fromUser true send a command, so programmatic moves refresh the label and preview
     * without sending again.
     */
    SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            String progressText;
            // Progress 0 is shown as 1, so the label matches the 0.01 floor applied below.
            if(progress == 0){
                progressText = String.valueOf(progress+1);
            } else {
                progressText = String.valueOf(progress);
            }
            lightValueText.setText(progressText);
            // Progress 50 gives 0.5; progress 0 gives 0.0, which is raised to 0.01 so a command
            // never asks for zero light.
            float brightnessRatio = progress / 100f;
            if (brightnessRatio < 0.01f) {
                brightnessRatio = 0.01f;
            }
            // In mode 0 the preview shows black and the devices get only a brightness level, not
            // an RGB colour.
            if (selectedColor == 0) {
                int blackColor = Color.rgb(0, 0, 0);
                updateRgbView(blackColor);
                if (fromUser) {
                    sendBrightness(brightnessRatio);
                }
            } else if (selectedColor == -1) {
                int whiteColor = Color.WHITE;
                int brightenedColor = ColorUtils.withBrightness(whiteColor, brightnessRatio);
                updateRgbView(brightenedColor);
                if (fromUser) {
                    sendColor(brightenedColor);
                }
            } else {
                int adjustedColor = ColorUtils.withBrightness(selectedColor, brightnessRatio);
                updateRgbView(adjustedColor);
                if (fromUser) {
                    sendColor(adjustedColor);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // A slider released at 0 snaps to 1; that setProgress fires onProgressChanged with
        // fromUser false, so nothing extra is sent.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if(seekBar.getProgress() == 0){
                brightnessSeekBar.setProgress(1);
            }
        }
    };
    private FrameLayout rootLayout;

    /**
     * Returns the stored colour of the slot whose image view is passed, with 0 when nothing was
     * saved; a view that is none of the five slots yields Color.BLUE.
     */
    private int getSlotColor(ImageView slotView) {
        int defaultColor = Color.BLUE;
        if (slotView == colorSlotImage1) {
            return PrefsStore.getInstance().getRgbDiyColor(1, 0);
        } else if (slotView == colorSlotImage2) {
            return PrefsStore.getInstance().getRgbDiyColor(2, 0);
        } else if (slotView == colorSlotImage3) {
            return PrefsStore.getInstance().getRgbDiyColor(3, 0);
        } else if (slotView == colorSlotImage4) {
            return PrefsStore.getInstance().getRgbDiyColor(4, 0);
        } else if (slotView == colorSlotImage5) {
            return PrefsStore.getInstance().getRgbDiyColor(5, 0);
        }
        return defaultColor;
    }

    /**
     * Encodes the level as ratio * 255 truncated, so 0.5 gives 127 and the 0.01 floor gives 2.
     * Device types in none of the lists leave command null, and nothing is sent.
     */
    private void sendBrightness(float brightnessRatio) {
        byte[] command = null;
        if (deviceType == 0x04) {
            command = LedCommandCodec.buildChecksummedCommand(0, 0, 0, (int) (brightnessRatio * 255));
        } else {
            if (deviceType == 0x14 || deviceType == 0x15 ||
                    deviceType == 0x34 || deviceType == 0xF5 ||
                    deviceType == 0x24 || deviceType == 0x16) {
                command = LedCommandCodec.buildModeCommand((int) (brightnessRatio * 255));
            } else if (deviceType == 0x02 || deviceType == 0x12 ||
                    deviceType == 0x22 || deviceType == 0x32) {
                int level = (int) (brightnessRatio * 255);
                command = LedCommandCodec.buildPairCommand(level, 0);
            } else if (deviceType == 0x44) {
                int level = (int) (brightnessRatio * 255);
                command = LedCommandCodec.buildTailedCommand(0, 0, 0, level, (byte) 0x0F);
            }
        }
        if (command != null) {
            ConnectionManager.getInstance()
                    .sendToAll(deviceUniIds, command);
        }
    }

    /**
     * Applies a colour confirmed in the popup: its HSV value becomes the seek-bar position, and
     * its saturation decides between white mode and colour mode. For (200, 150, 150) the
     * saturation is 0.25 and the value about 0.78, so the wheel shows white, selectedColor becomes
     * Color.WHITE, the preview is white at 0.78 and the seek bar moves to 78.
     */
    private void setColorFromRgb(int r, int g, int b) {
        int color = Color.rgb(r, g, b);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float brightnessRatio = hsv[2];
        if (brightnessRatio < 0.01f) {
            brightnessRatio = 0.01f;
        }
        float threshold = 0.5f;
        // Colours below 0.5 saturation count as white, and the brightness read above is kept.
        if (hsv[1] < threshold) {
            hsv[1] = 0;
            hsv[0] = 0;
            hsv[2] = 1;
            int whiteColor = Color.HSVToColor(hsv);
            colorWheel.setColor(whiteColor);
            selectedColor = Color.WHITE;
            color = ColorUtils.withBrightness(Color.WHITE, brightnessRatio);
        } else {
            colorWheel.setColor(color);
            selectedColor = color;
        }
        updateRgbView(color);
        // If the value changes, setProgress also runs brightnessListener with fromUser false,
        // which redraws the preview but sends nothing.
        brightnessSeekBar.setProgress(Math.round(brightnessRatio * 100));
        lightValueText.setText(String.valueOf(Math.round(brightnessRatio * 100)));
    }

    /**
     * Saves the on-screen state into a slot. Both white modes (0 and -1) are stored as
     * Color.WHITE, and the brightness is the raw seek-bar progress divided by 100.
     */
    private void storeSlotCurrent(ImageView slot, TextView slotText) {
        float brightnessRatio = brightnessSeekBar.getProgress() / 100.0F;
        int colorToUse;
        if (selectedColor == 0) {
            colorToUse = Color.WHITE;
        } else if (selectedColor == -1) {
            colorToUse = Color.WHITE;
        } else {
            colorToUse = selectedColor;
        }
        storeSlot(slot, slotText, colorToUse, brightnessRatio);
    }

    /**
     * Writes the colour and brightness to the PrefsStore index that matches the slot view, then
     * redraws that slot; a view that matches no slot writes nothing but is still redrawn.
     */
    private void storeSlot(ImageView slot, TextView slotText, int color, float brightnessRatio) {
        if (slot == colorSlotImage1) {
            PrefsStore.getInstance().setRgbDiyColor(1, color);
            PrefsStore.getInstance().setRgbDiyLight(1, brightnessRatio);

        } else if (slot == colorSlotImage2) {
            PrefsStore.getInstance().setRgbDiyColor(2, color);
            PrefsStore.getInstance().setRgbDiyLight(2, brightnessRatio);

        } else if (slot == colorSlotImage3) {
            PrefsStore.getInstance().setRgbDiyColor(3, color);
            PrefsStore.getInstance().setRgbDiyLight(3, brightnessRatio);

        } else if (slot == colorSlotImage4) {
            PrefsStore.getInstance().setRgbDiyColor(4, color);
            PrefsStore.getInstance().setRgbDiyLight(4, brightnessRatio);

        } else if (slot == colorSlotImage5) {
            PrefsStore.getInstance().setRgbDiyColor(5, color);
            PrefsStore.getInstance().setRgbDiyLight(5, brightnessRatio);
        }
        updateSlotView(slot, slotText);
    }

    /**
     * Recalls a saved slot and applies it to the devices and controls. An unsaved slot, whose
     * colour is 0 (Color.TRANSPARENT), only shows a toast. White-like colours switch to mode 0 and
     * send a brightness command, while other colours are sent scaled by the stored brightness and
     * the wheel and preview show the unscaled colour.
     */
    private void onSlotLayoutClicked(RelativeLayout layout) {
        int color = 0;
        float brightnessRatio = -1;
        if (layout == colorSlotLayout1) {
            color = getSlotColor(colorSlotImage1);
            brightnessRatio = getSlotBrightness(colorSlotImage1);
        } else if (layout == colorSlotLayout2) {
            color = getSlotColor(colorSlotImage2);
            brightnessRatio = getSlotBrightness(colorSlotImage2);
        } else if (layout == colorSlotLayout3) {
            color = getSlotColor(colorSlotImage3);
            brightnessRatio = getSlotBrightness(colorSlotImage3);
        } else if (layout == colorSlotLayout4) {
            color = getSlotColor(colorSlotImage4);
            brightnessRatio = getSlotBrightness(colorSlotImage4);
        } else if (layout == colorSlotLayout5) {
            color = getSlotColor(colorSlotImage5);
            brightnessRatio = getSlotBrightness(colorSlotImage5);
        }
        if (color == Color.TRANSPARENT) {
            Toast.makeText(getActivity(), R.string.RGBVCtrller_DIY_note, Toast.LENGTH_LONG).show();
            return;
        }
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // grey shades and (255, 180, 180) are handled as white
        boolean isWhite = (r == g && r == b) || (r == 255 && g == 180 && b == 180);
        // A stored Color.WHITE lands here because its three channels are equal.
        if (isWhite) {
            sendBrightness(brightnessRatio);
            int blackColor = Color.rgb(0, 0, 0);
            updateRgbView(blackColor);
            int whiteColor = Color.HSVToColor(new float[]{0, 0, 1});
            colorWheel.setColor(whiteColor);
            selectedColor = 0;
        } else {
            int brightenedColor = ColorUtils.withBrightness(color, brightnessRatio);
            sendColor(brightenedColor);
            colorWheel.setColor(color);
            selectedColor = color;
            updateRgbView(color);
        }
        // A stored 0.004 rounds to 0 and is raised to 1, so the slider stays off 0, as
        // onStopTrackingTouch also ensures.
        int progress = Math.round(brightnessRatio * 100);
        if (progress == 0) {
            progress = 1;
        }
        // If the value changes, brightnessListener runs with fromUser false and redraws the
        // preview from selectedColor and the new ratio, which replaces the preview set above.
        brightnessSeekBar.setProgress(progress);
        lightValueText.setText(String.valueOf(progress));
    }

    private void refreshSlots() {
        updateSlotView(colorSlotImage1, colorSlotText1);
        updateSlotView(colorSlotImage2, colorSlotText2);
        updateSlotView(colorSlotImage3, colorSlotText3);
        updateSlotView(colorSlotImage4, colorSlotText4);
        updateSlotView(colorSlotImage5, colorSlotText5);
    }

    /**
     * Opens the popup at the current colour scaled by the seek-bar ratio. Colours dragged in the
     * popup are sent live without touching selectedColor, and only a confirm updates the controls,
     * through setColorFromRgb.
     */
    private void openColorPicker() {
        float brightnessRatio = brightnessSeekBar.getProgress() / 100f;
        int startingColor = ColorUtils.withBrightness(selectedColor, brightnessRatio);
        new ColorEditPopup(getActivity(), startingColor) {
            @Override
            public void onColorConfirmed(int red, int green, int blue) {
                setColorFromRgb(red, green, blue);
            }

            @Override
            public void onColorChanged(int red, int green, int blue) {
                int color = Color.rgb(red, green, blue);
                sendColor(color);
            }
        }.show(rootLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Returns a slot's stored brightness ratio, or -1 when none was stored or the view is not a
     * slot.
     */
    private float getSlotBrightness(ImageView slot) {
        float defaultBrightness = -1;
        if (slot == colorSlotImage1) {
            return PrefsStore.getInstance().getRgbDiyLight(1, defaultBrightness);
        } else if (slot == colorSlotImage2) {
            return PrefsStore.getInstance().getRgbDiyLight(2, defaultBrightness);
        } else if (slot == colorSlotImage3) {
            return PrefsStore.getInstance().getRgbDiyLight(3, defaultBrightness);
        } else if (slot == colorSlotImage4) {
            return PrefsStore.getInstance().getRgbDiyLight(4, defaultBrightness);
        } else if (slot == colorSlotImage5) {
            return PrefsStore.getInstance().getRgbDiyLight(5, defaultBrightness);
        }
        return defaultBrightness;
    }

    /**
     * Looks up every view and wires the listeners, so it must run before any method that reads the
     * slot, wheel or seek-bar fields.
     */
    private void bindViews(View container) {
        rootLayout = container.findViewById(R.id.fragment_rgb_wheel_layoutRoot);
        colorSlotText1 = container.findViewById(R.id.fragment_rgb_wheel_tvfish_cs1);
        colorSlotText2 = container.findViewById(R.id.fragment_rgb_wheel_tvfish_cs2);
        colorSlotText3 = container.findViewById(R.id.fragment_rgb_wheel_tvfish_cs3);
        colorSlotText4 = container.findViewById(R.id.fragment_rgb_wheel_tvfish_cs4);
        colorSlotText5 = container.findViewById(R.id.fragment_rgb_wheel_tvfish_cs5);
        colorSlotLayout1 = container.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs1);
        colorSlotLayout2 = container.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs2);
        colorSlotLayout3 = container.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs3);
        colorSlotLayout4 = container.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs4);
        colorSlotLayout5 = container.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs5);
        colorSlotImage1 = container.findViewById(R.id.fragment_rgb_wheel_ivfish_cs1);
        colorSlotImage2 = container.findViewById(R.id.fragment_rgb_wheel_ivfish_cs2);
        colorSlotImage3 = container.findViewById(R.id.fragment_rgb_wheel_ivfish_cs3);
        colorSlotImage4 = container.findViewById(R.id.fragment_rgb_wheel_ivfish_cs4);
        colorSlotImage5 = container.findViewById(R.id.fragment_rgb_wheel_ivfish_cs5);
        colorWheel = container.findViewById(R.id.fragment_rgb_wheel_hSVColorWheel1);
        rgbView = container.findViewById(R.id.fragment_rgb_wheel_rGBView1);
        brightnessSeekBar = container.findViewById(R.id.fragment_rgb_wheel_seekBarLight);
        lightValueText = container.findViewById(R.id.fragment_rgb_wheel_tvLightValue);

        brightnessSeekBar.setOnSeekBarChangeListener(brightnessListener);

        colorWheel.setListener(new HSVColorWheelCopyForDiodeDynamics.ColorListener() {
            @Override
            public void onColorSelected(Integer color) {
                int progress = brightnessSeekBar.getProgress();
                float brightnessRatio = progress / 100f;
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                // Wheel picks below 0.4 saturation switch to mode 0, with a black preview and a
                // brightness-only command at the seek-bar ratio as read.
                if (hsv[1] < 0.4f) {
                    selectedColor = 0;
                    int blackColor = Color.rgb(0, 0, 0);
                    updateRgbView(blackColor);
                    sendBrightness(brightnessRatio);
                } else {
                    // The unscaled pick is kept in selectedColor, so later slider moves rescale
                    // from it.
                    int adjustedColor = ColorUtils.withBrightness(color, brightnessRatio);
                    selectedColor = color;
                    updateRgbView(adjustedColor);
                    sendColor(adjustedColor);
                }
            }
        });

        rgbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openColorPicker();
            }
        });

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSlotLayoutClicked((RelativeLayout) v);
            }
        };
        colorSlotLayout1.setOnClickListener(clickListener);
        colorSlotLayout2.setOnClickListener(clickListener);
        colorSlotLayout3.setOnClickListener(clickListener);
        colorSlotLayout4.setOnClickListener(clickListener);
        colorSlotLayout5.setOnClickListener(clickListener);

        // Returning true marks the long press as consumed, so Android does not also deliver a
        // click that would recall the slot just stored.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (v == colorSlotLayout1) {
                    storeSlotCurrent(colorSlotImage1, colorSlotText1);
                    return true;
                } else if (v == colorSlotLayout2) {
                    storeSlotCurrent(colorSlotImage2, colorSlotText2);
                    return true;
                } else if (v == colorSlotLayout3) {
                    storeSlotCurrent(colorSlotImage3, colorSlotText3);
                    return true;
                } else if (v == colorSlotLayout4) {
                    storeSlotCurrent(colorSlotImage4, colorSlotText4);
                    return true;
                } else if (v == colorSlotLayout5) {
                    storeSlotCurrent(colorSlotImage5, colorSlotText5);
                    return true;
                }
                return false;
            }
        };
        colorSlotLayout1.setOnLongClickListener(longClickListener);
        colorSlotLayout2.setOnLongClickListener(longClickListener);
        colorSlotLayout3.setOnLongClickListener(longClickListener);
        colorSlotLayout4.setOnLongClickListener(longClickListener);
        colorSlotLayout5.setOnLongClickListener(longClickListener);

        // Both white modes show white on the wheel, because 0 and -1 are mode markers rather than
        // colours to display.
        if (selectedColor == 0 || selectedColor == -1) {
            int defaultColor = Color.HSVToColor(new float[]{0, 0, 1});
            colorWheel.setColor(defaultColor);
        } else {
            colorWheel.setColor(selectedColor);
        }
    }

    /**
     * Draws one slot. An empty slot gets a transparent 200x200 bitmap, a white-like colour gets a
     * white swatch, and any other colour is drawn at full brightness via
     * ColorUtils.withBrightness(color, 1). For saved slots the label shows the stored ratio as a
     * percentage, so 0.35 reads "35%".
     */
    private void updateSlotView(ImageView slot, TextView slotText) {
        int color = getSlotColor(slot);
        float brightnessRatio = getSlotBrightness(slot);
        if (color == 0) {
            slot.setImageBitmap(BitmapUtils.createSolidBitmap(200, 200, Color.TRANSPARENT));
            slotText.setVisibility(View.VISIBLE);
        } else {
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            boolean isWhite = (r == g && r == b) || (r == 255 && g == 180 && b == 180);
            if (isWhite) {
                slot.setImageBitmap(getCachedBitmap(Color.WHITE));
                slotText.setVisibility(View.VISIBLE);
                slotText.setText(Math.round(brightnessRatio * 100) + "%");
            } else {
                int brightenedColor = ColorUtils.withBrightness(color, 1);
                slot.setImageBitmap(getCachedBitmap(brightenedColor));
                slotText.setVisibility(View.VISIBLE);
                slotText.setText(Math.round(brightnessRatio * 100) + "%");
            }
        }
    }

    private void updateRgbView(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // When rgbView is null the preview update is skipped.
        if (rgbView != null) {
            rgbView.setRgb(r, g, b);
        }
    }

    /**
     * Returns the cached bitmap for this exact ARGB value if the map holds one; otherwise it draws
     * a new 200x200 solid bitmap on each call.
     */
    private Bitmap getCachedBitmap(int color) {
        if (bitmapCache != null && bitmapCache.containsKey(color)) {
            return bitmapCache.get(color);
        }
        return BitmapUtils.createSolidBitmap(200, 200, color);
    }

    /**
     * Builds an RGB command chosen by deviceType and broadcasts it; types in no list send nothing.
     * The host activity must be a LEDControlTabFragmentActivityBase, because it is cast to one to
     * show the power indicator.
     */
    private void sendColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        ((LEDControlTabFragmentActivityBase) getActivity()).getHeadView().setShowPower(true);
        byte[] data = null;
        if (deviceType == 0x03 || deviceType == 0x13) {
            data = LedCommandCodec.buildTripleCommand(r, g, b);
        } else if (deviceType == 0x14 || deviceType == 0x15 ||
                deviceType == 0x24 || deviceType == 0xF5 || deviceType == 0x23 ||
                deviceType == 0x34 || deviceType == 0x16 || deviceType == 0xE3) {
            data = LedCommandCodec.buildLevelCommand(r, g, b);
        } else if (deviceType == 0x44) {
            data = LedCommandCodec.buildTailedCommand(r, g, b, 0, (byte) 0xF0);
        }
        if (data != null) {
            boolean result = ConnectionManager.getInstance()
                    .sendToAll(deviceUniIds, data);
            // When sendToAll reports failure, the host activity is finished.
            if (result == false)
                getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the container argument is not used.
        View root = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_rgb_wheel_for_diode, null);
        if (getArguments() != null) {
            ArrayList<String> dataList = getArguments().getStringArrayList(
                    "DeviceUniIDs");
            // The array is sized to the list so that toArray fills it in place.
            deviceUniIds = new String[dataList.size()];
            deviceUniIds = dataList.toArray(deviceUniIds);
            deviceType = getArguments().getInt("DeviceType");
        }
        // bindViews must come first, because refreshSlots draws into the slot views it looks up.
        bindViews(root);
        refreshSlots();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
