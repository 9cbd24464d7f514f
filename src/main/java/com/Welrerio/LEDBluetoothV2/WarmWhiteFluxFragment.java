/*
 * Controls the warm-white brightness of one or more devices from a wheel, two preset buttons and
 * five user slots, turning a 0–1 brightness into a command whose format depends on the device
 * type. The wheel, the buttons and a slot click all set the shared brightness field, redraw the
 * preview and call applyBrightness; a long press on a slot saves the current brightness into
 * PrefsStore under that slot's index 1–5. onCreateView reads the arguments and binds the views
 * before restoring state, because refreshState and refreshAllSlots write into those views. It also
 * starts a TimedCommandSender that onDestroy stops; only device type 84 sends through it, and the
 * other types send directly through ConnectionManager.
 */
package com.Welrerio.LEDBluetoothV2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.COMM.TimedCommandSender;
import com.Welrerio.LEDBluetoothV2.Common.PrefsStore;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVBrightnessWheel;
import com.Welrerio.LEDBluetoothV2.View.RoundedImageView;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;
import java.util.HashMap;

public class WarmWhiteFluxFragment extends Fragment {
    /**
     * Device state from the host activity. It may be null: then the preview starts at full
     * brightness and simple devices skip writing the new value back.
     */
    private RGBWDeviceStateInfo deviceState;
    RoundedImageView imv_cs1;

    RoundedImageView imv_cs2;

    HSVBrightnessWheel hsvWheel;
    BorderTextView colorPreview;
    TextView lightValueText;
    private ImageButton blackButton;
    private ImageButton warmButton;
    RoundedImageView imv_cs3;
    RoundedImageView imv_cs4;
    /**
     * Last brightness in 0..1, set by the wheel, the buttons, a slot click or refreshState; a long
     * press on a slot stores this value.
     */
    float brightness = 1.0f;
    //region 穿梭界面 传递过来的外部参数
    int deviceType;
    /**
     * Target device ids, read from the fragment arguments in onCreateView; deviceType, read there
     * too, selects the command format in applyBrightness.
     */
    String[] deviceUniIds;
    private LEDControlTabFragmentActivityBase activity;
    RoundedImageView imv_cs5;
    RelativeLayout layoutCs1;
    RelativeLayout layoutCs2;
    RelativeLayout layoutCs3;
    RelativeLayout layoutCs4;
    RelativeLayout layoutCs5;
    TextView tvCs1;
    TextView tvCs2;
    TextView tvCs3;
    TextView tvCs4;
    TextView tvCs5;
    private HashMap<Integer, Bitmap> mSwatchBitmapCache;
    /**
     * Queued sender created in onCreateView; applyBrightness enqueues into it only for device type
     * 84.
     */
    private TimedCommandSender dataStreamer;

    /**
     * Maps a slot image to its PrefsStore index 1–5 and returns the stored brightness, where -1
     * means empty; an image that is none of the five also returns -1.
     */
    private float getSlotBrightness(ImageView slot) {
        if (slot == imv_cs1) return PrefsStore.getInstance().getWarmWhiteDiyLight(1, -1);
        else if (slot == imv_cs2) return PrefsStore.getInstance().getWarmWhiteDiyLight(2, -1);
        else if (slot == imv_cs3) return PrefsStore.getInstance().getWarmWhiteDiyLight(3, -1);
        else if (slot == imv_cs4) return PrefsStore.getInstance().getWarmWhiteDiyLight(4, -1);
        else if (slot == imv_cs5) return PrefsStore.getInstance().getWarmWhiteDiyLight(5, -1);
        return -1;
    }

    private void updatePreview(float value) {
        // Scales the fixed color 0xffffff00 by value and shows the rounded percentage, e.g. 0.456
        // shows 46%.
        int color = smb.android.color.ColorUtils.withBrightness(0xffffff00, value);
        colorPreview.setBackgroundColor(color);
        lightValueText.setText(Math.round(value * 100) + "%");
    }

    /**
     * Saves the current brightness field into the slot; the long-press handler calls this.
     */
    private void storeSlotCurrent(ImageView slot, TextView slotLabel) {
        saveSlot(slot, slotLabel, brightness);
    }

    /**
     * Writes value under the slot's index 1–5 and redraws that slot; an image matching none of the
     * five writes nothing but is still redrawn.
     */
    private void saveSlot(ImageView slot, TextView slotLabel, float value) {
        if (slot == imv_cs1) PrefsStore.getInstance().setWarmWhiteDiyLight(1, value);
        else if (slot == imv_cs2) PrefsStore.getInstance().setWarmWhiteDiyLight(2, value);
        else if (slot == imv_cs3) PrefsStore.getInstance().setWarmWhiteDiyLight(3, value);
        else if (slot == imv_cs4) PrefsStore.getInstance().setWarmWhiteDiyLight(4, value);
        else if (slot == imv_cs5) PrefsStore.getInstance().setWarmWhiteDiyLight(5, value);
        refreshSlotView(slot, slotLabel);
    }

    /**
     * Reads the saved brightness of the clicked slot. An empty slot (stored -1) shows a hint and
     * changes nothing; otherwise the wheel, preview and devices are all set to it, e.g. a stored
     * 0.5 sets the wheel angle to 90.
     */
    private void onSlotClicked(RelativeLayout slot) {
        float value = -1;
        if (slot == layoutCs1) value = getSlotBrightness(imv_cs1);
        else if (slot == layoutCs2) value = getSlotBrightness(imv_cs2);
        else if (slot == layoutCs3) value = getSlotBrightness(imv_cs3);
        else if (slot == layoutCs4) value = getSlotBrightness(imv_cs4);
        else if (slot == layoutCs5) value = getSlotBrightness(imv_cs5);

        if (value < 0) {
            Toast.makeText(getActivity(), R.string.RGBVCtrller_DIY_note, Toast.LENGTH_SHORT).show();
            return;
        }

        brightness = value;
        hsvWheel.setAngle(Math.round(value * 180));
        updatePreview(value);
        applyBrightness(value);
    }

    /**
     * Redraws all five slots from PrefsStore; called only after bindViews has set the slot views.
     */
    private void refreshAllSlots() {
        refreshSlotView(imv_cs1, tvCs1);
        refreshSlotView(imv_cs2, tvCs2);
        refreshSlotView(imv_cs3, tvCs3);
        refreshSlotView(imv_cs4, tvCs4);
        refreshSlotView(imv_cs5, tvCs5);
    }

    // 按设备类型选择命令格式并发送亮度
    private void applyBrightness(float level) {


        // Values below 0.01 are raised to 0.01 except for type 84. So the black button sends
        // (int)(255*0.01) = 2 rather than 0 to those devices, while type 84 can receive 0.
        if (level < 0.01 && deviceType != 84) {
            level = 0.01f;
        }

        byte[] command;

        // Each branch scales level to 0..255 by truncation, e.g. 0.5 gives (int)127.5 = 127, and
        // sends it in that type's format; the first matching branch returns.
        if (deviceType == 4) {

            command = LedCommandCodec.buildChecksummedCommand(0, 0, 0, (int) (255 * level));
            ConnectionManager.getInstance().sendToAll(deviceUniIds, command);
            return;
        }

        boolean isMBBridge = deviceType == 2
                || deviceType == 18
                || deviceType == 34
                || deviceType == 50;

        if (isMBBridge) {

            command = LedCommandCodec.buildPairCommand((int) (255 * level), 0);
            ConnectionManager.getInstance().sendToAll(deviceUniIds, command);
            return;
        }

        if (deviceType == 68) {

            command = LedCommandCodec.buildTailedCommand(0, 0, 0, (int) (255 * level), (byte) 0x0F);
            ConnectionManager.getInstance().sendToAll(deviceUniIds, command);
            return;
        }

        boolean isSimpleDevice = deviceType == 20
                || deviceType == 21
                || deviceType == 52
                || deviceType == 245
                || deviceType == 36
                || deviceType == 22;

        if (isSimpleDevice) {

            command = LedCommandCodec.buildModeCommand((int) (255 * level));
            ConnectionManager.getInstance().sendToAll(deviceUniIds, command);

            // Only this branch writes the new value back into the shared device state and hands it
            // to the activity.
            if (deviceState != null) {
                deviceState.setWarmWhite((int) (255 * level));
                activity.setDeviceState(deviceState);
            }
            return;
        }

        // Type 84 is enqueued on dataStreamer instead of being sent at once, and leaves via the
        // send override set up in onCreateView; a deviceType matching no branch sends nothing.
        if (deviceType == 84) {

            command = LedCommandCodec.buildModeCommandAlt((int) (255 * level));
            dataStreamer.enqueue(command);
        }
    }

    private void bindViews(View rootView) {

        layoutCs1 = rootView.findViewById(R.id.fragment_warmwhite_layoutfish_cs1);
        layoutCs2 = rootView.findViewById(R.id.fragment_warmwhite_layoutfish_cs2);
        layoutCs3 = rootView.findViewById(R.id.fragment_warmwhite_layoutfish_cs3);
        layoutCs4 = rootView.findViewById(R.id.fragment_warmwhite_layoutfish_cs4);
        layoutCs5 = rootView.findViewById(R.id.fragment_warmwhite_layoutfish_cs5);
        tvCs1 = rootView.findViewById(R.id.fragment_warmwhite_tvfish_cs1);
        tvCs2 = rootView.findViewById(R.id.fragment_warmwhite_tvfish_cs2);
        tvCs3 = rootView.findViewById(R.id.fragment_warmwhite_tvfish_cs3);
        tvCs4 = rootView.findViewById(R.id.fragment_warmwhite_tvfish_cs4);
        tvCs5 = rootView.findViewById(R.id.fragment_warmwhite_tvfish_cs5);
        imv_cs1 = rootView.findViewById(R.id.fragment_warmwhite_ivfish_cs1);
        imv_cs2 = rootView.findViewById(R.id.fragment_warmwhite_ivfish_cs2);
        imv_cs3 = rootView.findViewById(R.id.fragment_warmwhite_ivfish_cs3);
        imv_cs4 = rootView.findViewById(R.id.fragment_warmwhite_ivfish_cs4);
        imv_cs5 = rootView.findViewById(R.id.fragment_warmwhite_ivfish_cs5);

        hsvWheel = rootView.findViewById(R.id.fragment_warmwhite_hSVCoolColor);
        colorPreview = rootView.findViewById(R.id.fragment_warmwhite_tvColorPrivew);
        lightValueText = rootView.findViewById(R.id.fragment_warmwhite_tvLightValue);
        blackButton = rootView.findViewById(R.id.fragment_warmwhite_imgbtnBlack);
        warmButton = rootView.findViewById(R.id.fragment_warmwhite_imgbtnWarm);

        // Sets brightness and the wheel to 0; the level actually sent may still be raised to 0.01,
        // depending on the device type.
        blackButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                brightness = 0f;
                hsvWheel.setAngle(0);

                // Reset visual state
                updatePreview(brightness);
                applyBrightness(brightness);
            }
        });

        warmButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                brightness = 1f;
                // 180 degrees = max brightness
                hsvWheel.setAngle(180);

                // Update visual state: light on, full brightness
                updatePreview(brightness);
                applyBrightness(brightness);
            }
        });

        // Angles past 180 are folded back, so the wheel is symmetric: 270 becomes 90 and gives
        // 0.5, and 360 becomes 0 and gives 0.
        hsvWheel.setListener(new HSVBrightnessWheel.AngleListener() {
            @Override
            public void onAngleChanged(int angle) {

                float value;

                if (angle > 180) {
                    angle = 180 - (angle - 180);
                }
                value = (float) angle / 180f;
                brightness = value;
                applyBrightness(value);

                //更新文本控件、色盘
                updatePreview(value);
            }
        });

        // One handler serves all five slots; the cast to RelativeLayout holds because it is only
        // attached to the layoutCs views.
        View.OnClickListener slotClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSlotClicked((RelativeLayout) v);
            }
        };

        layoutCs1.setOnClickListener(slotClick);
        layoutCs2.setOnClickListener(slotClick);
        layoutCs3.setOnClickListener(slotClick);
        layoutCs4.setOnClickListener(slotClick);
        layoutCs5.setOnClickListener(slotClick);

        // Saves the current brightness into the pressed slot and returns true to consume the long
        // press, so the click handler does not also load the slot.
        View.OnLongClickListener slotLongClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ImageView img = null;
                TextView tv = null;

                if (v == layoutCs1) {
                    img = imv_cs1;
                    tv = tvCs1;
                } else if (v == layoutCs2) {
                    img = imv_cs2;
                    tv = tvCs2;
                } else if (v == layoutCs3) {
                    img = imv_cs3;
                    tv = tvCs3;
                } else if (v == layoutCs4) {
                    img = imv_cs4;
                    tv = tvCs4;
                } else if (v == layoutCs5) {
                    img = imv_cs5;
                    tv = tvCs5;
                } else {
                    return false;
                }

                storeSlotCurrent(img, tv);
                return true;
            }
        };

        layoutCs1.setOnLongClickListener(slotLongClick);
        layoutCs2.setOnLongClickListener(slotLongClick);
        layoutCs3.setOnLongClickListener(slotLongClick);
        layoutCs4.setOnLongClickListener(slotLongClick);
        layoutCs5.setOnLongClickListener(slotLongClick);
    }

    /**
     * A slot with no saved value (negative) gets a transparent 200x200 swatch and keeps its old
     * label text; a saved slot gets the fixed-color swatch and its percentage, e.g. 0.25 shows
     * 25%.
     */
    private void refreshSlotView(ImageView slot, TextView slotLabel) {
        float value = getSlotBrightness(slot);
        if (value < 0) {
            slot.setImageBitmap(smb.android.color.BitmapUtils.createSwatch(200, 200, Color.TRANSPARENT));
        } else {
            slot.setImageBitmap(getSwatchBitmap(0xffffff00));
            slotLabel.setText(Math.round(value * 100) + "%");
        }
    }

    /**
     * Returns the bitmap held in mSwatchBitmapCache for this color when the map exists and
     * contains it; otherwise it makes a new 200x200 swatch on each call without storing it.
     */
    private Bitmap getSwatchBitmap(int rgbColor) {
        if (mSwatchBitmapCache != null && mSwatchBitmapCache.containsKey(rgbColor))
            return mSwatchBitmapCache.get(rgbColor);
        return smb.android.color.BitmapUtils.createSwatch(200, 200, rgbColor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result;
        result = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_warmwhite_for_flux, null);
        // Without arguments, deviceUniIds stays null and deviceType stays 0.
        if (getArguments() != null) {
            //从穿梭的Activity拿参数
            ArrayList<String> idList = getArguments().getStringArrayList("DeviceUniIDs");
            deviceUniIds = new String[idList.size()];
            deviceUniIds = idList.toArray(deviceUniIds);
            deviceType = getArguments().getInt("DeviceType");
        }
        activity = (LEDControlTabFragmentActivityBase) getActivity();
        // The host activity must be a LEDControlTabFragmentActivityBase, and its state an
        // RGBWDeviceStateInfo or null, for these casts to succeed.
        deviceState = (RGBWDeviceStateInfo) activity.getDeviceState();
        bindViews(result);

        if (deviceState != null) {
            refreshState(deviceState);
        } else {
            updatePreview(1.0f);
        }

        refreshAllSlots();

        // A sender left from an earlier onCreateView is stopped before the new one replaces it, so
        // only one runs at a time.
        if (dataStreamer != null) {
            dataStreamer.stop();
            dataStreamer = null;
        }

        dataStreamer = new TimedCommandSender() {
            @Override
            public void send(byte[] data) {

                ConnectionManager manager = ConnectionManager.getInstance();
                if (manager != null)
                    manager.sendToAll(deviceUniIds, data);
            }
        };
        dataStreamer.start(100, 1);

        return result;
    }

    /**
     * Derives brightness with warmWhite % 255, so 0 and 255 both give 0, which is then shown as
     * full brightness 1.0; 128 gives about 0.502 and a wheel angle of round(90.4) = 90. Nothing is
     * sent to the devices here.
     */
    public void refreshState(RGBWDeviceStateInfo state) {
        int warmWhite = state.getWarmWhite();
        brightness = (warmWhite % 255) / 255f;
        if (brightness <= 0) brightness = 1.0f;
        updatePreview(brightness);
        hsvWheel.setAngle(Math.round(brightness * 180));
    }

    @Override
    public void onDestroy() {
        // Stops the sender before the fragment goes away, so no queued command is sent afterwards.
        if (dataStreamer != null) {
            dataStreamer.stop();
            dataStreamer = null;
        }
        super.onDestroy();
    }
}
