/*
 * Shows a wheel of device modes with previous and next buttons and a speed bar, and turns each
 * selection or speed change into a mode-and-speed command sent to every device ID passed in the
 * fragment arguments. onViewCreated must run first: it reads the arguments, binds the views and
 * attaches listeners, then loads the mode list that all handlers index by wheel position. The
 * wheel's current item is the single selection state; scroll end, button clicks and seek bar
 * release all read it, update the label through showItem and call sendCMD. updateState goes the
 * other way, moving the wheel and speed bar to a state reported by the device.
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

public class XmasEffectFragment extends Fragment {
    /**
     * Target IDs for every command, copied from the DeviceUniIDs argument; it stays null until
     * arguments are present.
     */
    String[] devUniIDs;
    int deviceType;
    /**
     * Mode list from EffectDataLoader; a wheel position is an index into it, each item's id is the
     * mode code sent and its name is the label shown.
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
            // The label shows the bar's progress scaled from 0..255 to 0..100 and rounded, e.g.
            // 128 gives 12800 / 255 = 50.2, shown as 50, and 255 gives 100.
            XmasEffectFragment.this.tv_speed_value.setText(String.valueOf(Math.round((XmasEffectFragment.this.getSpeedProgress() * 100.0f) / 255.0f)));
            // Only mode 38 sends continuously while dragging; progress set from code, as in
            // updateState, arrives with fromUser false and only refreshes the label.
            if (fromUser && XmasEffectFragment.this.items.get(XmasEffectFragment.this.pickWheelView1.getCurrentItem()).id == 38) {
                XmasEffectFragment.this.sendCMD(XmasEffectFragment.this.pickWheelView1.getCurrentItem(), XmasEffectFragment.this.getSpeedProgress());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            XmasEffectFragment.this.tv_speed_value.setText(String.valueOf(Math.round((XmasEffectFragment.this.getSpeedProgress() * 100.0f) / 255.0f)));
            // On release the command goes out for any mode, so mode 38 gets one more send carrying
            // the final value.
            XmasEffectFragment.this.sendCMD(XmasEffectFragment.this.pickWheelView1.getCurrentItem(), XmasEffectFragment.this.getSpeedProgress());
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
            // When arguments exist they must hold the DeviceUniIDs list, since ids is used without
            // a null check.
            ArrayList<String> ids = getArguments().getStringArrayList("DeviceUniIDs");
            this.devUniIDs = new String[ids.size()];
            // toArray fills the presized array and returns it, so devUniIDs holds the IDs in list
            // order.
            this.devUniIDs = ids.toArray(this.devUniIDs);
            this.deviceType = getArguments().getInt("DeviceType");
        }
        bindViews(view);
        // setupWheel uses pickWheelView1 assigned in bindViews, so these two calls must stay in
        // this order.
        setupWheel();
        ((LEDControlTabFragmentActivityBase) getActivity()).getHeadView().setPowerLayoutVisibility(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Moves the UI to a device-reported state; the null checks let it be called before the views
     * exist, in which case that part is skipped.
     */
    public void updateState(GVXmasDeviceStateInfo entity) {
        // A mode not found in the list lands on position 0 through indexOfMode.
        if (this.pickWheelView1 != null) {
            // modes 65 and 98 always show the second entry
            showItem(entity.getMode() != 65 && entity.getMode() != 98 ? indexOfMode(entity.getMode()) : 1);
        }
        if (this.seekBarSpeed != null) {
            // The reported speed is used directly as progress, on the same scale the label divides
            // by 255.
            this.seekBarSpeed.setProgress(entity.getSpeed());
        }
    }

    private void setupWheel() {
        this.items = EffectDataLoader.getXmasModes(getActivity());
        this.pickWheelView1.setVisibleItems(7);
        EffectWheelAdapter wheelAdapter = new EffectWheelAdapter(getActivity(), this.items);
        wheelAdapter.setTextSize(16);
        this.pickWheelView1.setViewAdapter(wheelAdapter);
    }

    private int getSpeedProgress() {
        return this.seekBarSpeed.getProgress();
    }

    /**
     * Looks up the mode code at the wheel position and sends the same encoded bytes to all IDs in
     * devUniIDs; position must be a valid index into items.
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
                // cursor feeds both the label and the command, so they refer to the same wheel
                // position.
                final int cursor = XmasEffectFragment.this.pickWheelView1.getCurrentItem();
                MenuItem item = XmasEffectFragment.this.items.get(XmasEffectFragment.this.pickWheelView1.getCurrentItem());
                // the speed bar is hidden for these modes
                if (item.id == 37 || item.id == 39 || item.id == 42 || item.id == 43 || item.id == 44 || item.id == 46 || item.id == 47 || item.id == 52) {
                    seekBarLayout = XmasEffectFragment.this.layout_seekBar;
                    visibility = View.INVISIBLE;
                } else {
                    seekBarLayout = XmasEffectFragment.this.layout_seekBar;
                    visibility = View.VISIBLE;
                }
                // No other method in this class sets the bar's visibility, so selecting with the
                // buttons or through updateState leaves it as it was.
                seekBarLayout.setVisibility(visibility);
                XmasEffectFragment.this.showItem(cursor);
                XmasEffectFragment.this.sendCMD(cursor, XmasEffectFragment.this.getSpeedProgress());
            }
        });

        this.prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int cursor = XmasEffectFragment.this.pickWheelView1.getCurrentItem();
                // Wraps backward: with ten items, position 0 goes to 9, and any other position
                // moves down by one.
                int previous = cursor > 0 ? cursor - 1 : XmasEffectFragment.this.items.size() - 1;
                XmasEffectFragment.this.showItem(previous);
                XmasEffectFragment.this.sendCMD(previous, XmasEffectFragment.this.getSpeedProgress());
            }
        });

        this.next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int cursor = XmasEffectFragment.this.pickWheelView1.getCurrentItem();
                // Wraps forward: with ten items, position 9 goes to 0 and any lower position moves
                // up by one; an empty list yields 0, which items.get cannot serve.
                cursor = cursor < XmasEffectFragment.this.items.size() + -1 ? 1 + cursor : 0;
                XmasEffectFragment.this.showItem(cursor);
                XmasEffectFragment.this.sendCMD(cursor, XmasEffectFragment.this.getSpeedProgress());
            }
        });
    }

    private void showItem(int cursor) {
        // Sets the name label first, then animates the wheel to the same position; cursor must lie
        // within items.
        String title = this.items.get(cursor).name;
        this.tv_model_name.setText(title);
        this.pickWheelView1.setCurrentItem(cursor, true);
    }

    // position of the item with the given mode, or 0 if there is none
    private int indexOfMode(int mode) {
        for (MenuItem item : this.items) {
            if (item.id == mode) {
                // The loop returns on the first item whose id matches, so with duplicate ids the
                // earliest position wins.
                return this.items.indexOf(item);
            }
        }
        return 0;
    }
}
