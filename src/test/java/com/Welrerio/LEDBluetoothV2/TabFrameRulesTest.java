package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Model.ColorTempDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.lamp.Lamp;
import com.aurora.LEDBlue.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Which frame each tab sends for the lamp types its control screens do not show in ColorTabsJobTest. */
@RunWith(RobolectricTestRunner.class)
public class TabFrameRulesTest {
    private final Lamp lamp = new Lamp("LEDBLE-1", "AA:00:00:00:00:01", 0x44);
    private FragmentActivity host;

    @Before
    public void connectLamp() throws Exception {
        lamp.place();
        ConnectionManager manager = ConnectionManager.init(BluetoothAdapter.getDefaultAdapter(), App.getInstance());
        manager.startScan();
        Lamp.idle(100);
        Lamp.await(() -> manager.connect(lamp.mac));
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private View show(Fragment tab, int type) {
        Bundle args = new Bundle();
        args.putStringArrayList("DeviceUniIDs", new ArrayList<>(Arrays.asList(lamp.mac)));
        args.putInt("DeviceType", type);
        tab.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, tab).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return tab.getView();
    }

    /** Touches a view at a fraction of its width and height. */
    private static void touch(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * view.getWidth(), y * view.getHeight(), 0));
    }

    /** The frame the lamp got from this action, or null. */
    private byte[] sent(Runnable action) throws Exception {
        int before = lamp.frames().size();
        action.run();
        Lamp.idle(300);
        return lamp.frames().size() > before ? lamp.lastFrame() : null;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void colourTabFramesByType() throws Exception {
        // The lamp type, then the frame's tail after 56 r g b 00; a type alone sends nothing.
        int[][] rules = {{3, 0xAA}, {20, 0xF0, 0xAA}, {84, 0xF0, 0xAA}, {99}};
        for (int[] rule : rules) {
            View view = show(new ColorTabFragment(), rule[0]);
            byte[] frame = sent(() -> touch(view.findViewById(R.id.fragment_rgb_wheel_hSVColorWheel1), 0, 0.5f));
            int shown = ((ColorDrawable) view.findViewById(R.id.fragment_rgb_wheel_tvColorPrivew).getBackground()).getColor();
            byte[] want = null;
            if (rule.length > 1) {
                want = Arrays.copyOf(bytes(0x56, Color.red(shown), Color.green(shown), Color.blue(shown), 0), rule.length + 4);
                for (int i = 1; i < rule.length; i++) want[4 + i] = (byte) rule[i];
            }
            assertArrayEquals("type " + rule[0], want, frame);
        }
    }

    /** Taps a button of the tab shown for this lamp type and returns the frame it sent. */
    private byte[] tap(Fragment tab, int type, int button) throws Exception {
        View view = show(tab, type);
        return sent(() -> view.findViewById(button).performClick());
    }

    @Test
    public void whiteAndCctFramesByType() throws Exception {
        assertArrayEquals(bytes(0x56, 255, 0xAA), tap(new CoolWhiteFragment(), 1, R.id.fragment_coolwhite_imgbtnWarm));
        assertArrayEquals(bytes(0x57, 0, 0, 0, 0, 255, 0x0F, 0x75), tap(new CoolWhiteFragment(), 245, R.id.fragment_coolwhite_imgbtnWarm));
        assertArrayEquals(null, tap(new CoolWhiteFragment(), 20, R.id.fragment_coolwhite_imgbtnWarm));
        assertArrayEquals(bytes(0x57, 0, 0, 0, 255, 255, 0x0F, 0x75), tap(new CctAllFragment(), 245, R.id.fragment_cct_all_imgbtnWarm));
        assertArrayEquals(null, tap(new CctBulbFragment(), 2, R.id.fragment_cct_bulb_imgbtnBlack));
    }

    @Test
    public void cctBulbStateOfBothChannelsFullShowsFullBrightness() throws Exception {
        CctBulbFragment tab = new CctBulbFragment();
        View view = show(tab, 34);
        ColorTempDeviceStateInfo state = new ColorTempDeviceStateInfo();
        state.setWarmLevel(255);
        state.setCoolLevel(255);
        tab.applyDeviceState(state);
        assertEquals(100, ((SeekBar) view.findViewById(R.id.fragment_cct_bulb_seekBar)).getProgress());
        assertEquals("100", ((TextView) view.findViewById(R.id.fragment_cct_bulb_tvLightValue)).getText().toString());
        assertEquals("50%", ((TextView) view.findViewById(R.id.fragment_cct_bulb_tvWarmValue)).getText().toString());
    }
}
