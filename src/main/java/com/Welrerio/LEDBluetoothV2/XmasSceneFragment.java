/*
 * Presents the extended mode list on a wheel with previous and next buttons and a speed bar, and
 * sends a mode-and-speed command to each device ID from the fragment arguments whenever the
 * selection or speed changes. onViewCreated reads the arguments, binds views and listeners, then
 * loads the list; every handler afterwards treats the wheel's current item as an index into that
 * list. Scroll end, button clicks and seek bar release each refresh the label via showItem and
 * send via sendCMD. updateState applies a device-reported mode and speed to the wheel and bar.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.Data.EffectDataLoader;
import com.Welrerio.LEDBluetoothV2.Model.GVXmasDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.View.Wheel.OnWheelScrollListener;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelView;
import com.Welrerio.LEDBluetoothV2.adapter.EffectWheelAdapter;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;

public class XmasSceneFragment extends Fragment {
    /**
     * Target IDs for every command, taken from the DeviceUniIDs argument; null while no arguments
     * were given.
     */
    String[] devUniIDs;
    int deviceType;
    /**
     * Extended mode list; wheel positions index it, id is the mode code encoded into commands and
     * name is the label text.
     */
    ArrayList<MenuItem> items;
    private View layout_seekBar;
    WheelView pickWheelView1;
    ImageButton prev;
    ImageButton next;
    TextView tv_model_name;
    TextView tv_speed_value;
    SeekBar seekBarSpeed;
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The label is progress scaled to a percentage of 255 and rounded: 64 gives 6400 / 255
            // = 25.1, shown as 25.
            XmasSceneFragment.this.tv_speed_value.setText(String.valueOf(Math.round((XmasSceneFragment.this.getSpeedProgress() * 100.0f) / 255.0f)));
            // Progress set from code, such as in updateState, has fromUser false, so it updates
            // the label without sending.
            if (fromUser) {
                MenuItem item = XmasSceneFragment.this.items.get(XmasSceneFragment.this.pickWheelView1.getCurrentItem());
                // Only modes 38 and 39 send on every drag step; other modes wait for release.
                if (item.id == 38 || item.id == 39) {
                    XmasSceneFragment.this.sendCMD(XmasSceneFragment.this.pickWheelView1.getCurrentItem(), XmasSceneFragment.this.getSpeedProgress());
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            XmasSceneFragment.this.tv_speed_value.setText(String.valueOf(Math.round((XmasSceneFragment.this.getSpeedProgress() * 100.0f) / 255.0f)));
            // Sent for every mode on release, including a final send for 38 and 39 with the last
            // value.
            XmasSceneFragment.this.sendCMD(XmasSceneFragment.this.pickWheelView1.getCurrentItem(), XmasSceneFragment.this.getSpeedProgress());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_functions_xmas, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments devUniIDs stays null, and any later send passes null to sendToAll.
        if (getArguments() != null) {
            // With arguments present, the DeviceUniIDs list must be there too, because ids is
            // dereferenced directly.
            ArrayList<String> ids = getArguments().getStringArrayList("DeviceUniIDs");
            this.devUniIDs = new String[ids.size()];
            // toArray writes into the presized array and returns it, keeping list order.
            this.devUniIDs = ids.toArray(this.devUniIDs);
            this.deviceType = getArguments().getInt("DeviceType");
        }
        bindViews(view);
        // Must follow bindViews, which assigns the wheel that setupWheel configures.
        setupWheel();
        ((LEDControlTabFragmentActivityBase) getActivity()).getHeadView().setPowerLayoutVisibility(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Syncs the UI to a reported state; before the views exist the null checks skip each part.
     */
    public void updateState(GVXmasDeviceStateInfo entity) {
        if (this.pickWheelView1 != null) {
            // Any reported mode is looked up in the list, and one not found shows position 0.
            showItem(indexOfMode(entity.getMode()));
        }
        if (this.seekBarSpeed != null) {
            // Speed goes straight into progress, the same 0..255 scale the label divides by.
            this.seekBarSpeed.setProgress(entity.getSpeed());
        }
    }

    private void setupWheel() {
        this.items = EffectDataLoader.getXmasPlusModes(getActivity());
        this.pickWheelView1.setVisibleItems(7);
        EffectWheelAdapter wheelAdapter = new EffectWheelAdapter(getActivity(), this.items);
        wheelAdapter.setTextSize(16);
        this.pickWheelView1.setViewAdapter(wheelAdapter);
    }

    private int getSpeedProgress() {
        return this.seekBarSpeed.getProgress();
    }

    /**
     * Encodes the mode code at the given position with the speed and sends those bytes to all IDs
     * in devUniIDs; position must index items.
     */
    private void sendCMD(int position, int speed) {
        byte[] cmd = LedCommandCodec.buildModeSpeedCommand(this.items.get(position).id, speed);
        ConnectionManager.getInstance().sendToAll(this.devUniIDs, cmd);
    }

    private void bindViews(View view) {
        this.layout_seekBar = view.findViewById(R.id.fragment_functions_layout_seekBar);
        this.pickWheelView1 = (WheelView) view.findViewById(R.id.fragment_functions_pickWheelView1);
        this.prev = (ImageButton) view.findViewById(R.id.fragment_functions_btnPrev);
        this.next = (ImageButton) view.findViewById(R.id.fragment_functions_btnNext);
        this.tv_model_name = (TextView) view.findViewById(R.id.fragment_functions_tvModelName);
        this.tv_speed_value = (TextView) view.findViewById(R.id.fragment_functions_tvSpeedValue);
        this.seekBarSpeed = (SeekBar) view.findViewById(R.id.fragment_functions_seekBarSpeed);
        this.seekBarSpeed.setOnSeekBarChangeListener(seekBarChangeListener);
        this.pickWheelView1.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                View seekBarLayout;
                int visibility;
                // cursor is used for both showItem and sendCMD, so the label and the command
                // match.
                final int cursor = XmasSceneFragment.this.pickWheelView1.getCurrentItem();
                MenuItem item = XmasSceneFragment.this.items.get(XmasSceneFragment.this.pickWheelView1.getCurrentItem());
                // the speed bar is hidden for these modes
                if (item.id == 37 || item.id == 40 || item.id == 43 || item.id == 44 || item.id == 45 || item.id == 46 || item.id == 47 || item.id == 51) {
                    seekBarLayout = XmasSceneFragment.this.layout_seekBar;
                    visibility = View.INVISIBLE;
                } else {
                    seekBarLayout = XmasSceneFragment.this.layout_seekBar;
                    visibility = View.VISIBLE;
                }
                // This handler is the only code here that changes the bar's visibility, so button
                // or updateState selections keep the current visibility.
                seekBarLayout.setVisibility(visibility);
                XmasSceneFragment.this.showItem(cursor);
                XmasSceneFragment.this.sendCMD(cursor, XmasSceneFragment.this.getSpeedProgress());
            }
        });

        this.prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int cursor = XmasSceneFragment.this.pickWheelView1.getCurrentItem();
                // Wraps backward: with eight items, position 0 becomes 7, otherwise the position
                // drops by one.
                int previous = cursor > 0 ? cursor - 1 : XmasSceneFragment.this.items.size() - 1;
                XmasSceneFragment.this.showItem(previous);
                XmasSceneFragment.this.sendCMD(previous, XmasSceneFragment.this.getSpeedProgress());
            }
        });

        this.next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int cursor = XmasSceneFragment.this.pickWheelView1.getCurrentItem();
                // Wraps forward: with eight items, position 7 becomes 0, otherwise it rises by
                // one; an empty list gives 0, which items.get cannot serve.
                cursor = cursor < XmasSceneFragment.this.items.size() + -1 ? 1 + cursor : 0;
                XmasSceneFragment.this.showItem(cursor);
                XmasSceneFragment.this.sendCMD(cursor, XmasSceneFragment.this.getSpeedProgress());
            }
        });
    }

    private void showItem(int cursor) {
        // Label first, then an animated move of the wheel to the same position; cursor must be
        // inside items.
        String title = this.items.get(cursor).name;
        this.tv_model_name.setText(title);
        this.pickWheelView1.setCurrentItem(cursor, true);
    }

    // position of the item with the given mode, or 0 if there is none
    private int indexOfMode(int mode) {
        for (MenuItem item : this.items) {
            if (item.id == mode) {
                // Returns at the first id match, so with duplicate ids the earliest position is
                // chosen.
                return this.items.indexOf(item);
            }
        }
        return 0;
    }
}
