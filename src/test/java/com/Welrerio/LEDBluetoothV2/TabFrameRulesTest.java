/*
 * Mounts each colour, white and colour-temperature tab in a bare FragmentActivity for a chosen
 * lamp type, drives one control, and checks either the exact frame the connected lamp records or
 * that it records none. Every test goes through show(), which builds the tab's arguments and
 * commits it. The lamp connected in setup supplies the address those arguments carry, and its
 * recorded frames are what the checks read. The last test feeds a device state straight into a tab
 * and reads back the slider and labels it sets.
 */
package com.Welrerio.LEDBluetoothV2;

import static com.Welrerio.LEDBluetoothV2.lamp.Lamp.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
    /**
     * JUnit makes a new instance for each test method, so each test gets its own lamp. Its address
     * is the only device ID that show() passes.
     */
    private final Lamp lamp = new Lamp("LEDBLE-1", "AA:00:00:00:00:01", 0x44);
    private FragmentActivity host;

    @Before
    public void connectLamp() {
        // The lamp is connected before any tab is shown, so the frames a tab sends reach this
        // lamp.
        StartApp.connect(lamp);
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Gives the tab a one-item DeviceUniIDs list and the DeviceType, then commits it synchronously
     * in place of the host's content.
     */
    private View show(Fragment tab, int type) {
        Bundle args = new Bundle();
        args.putStringArrayList("DeviceUniIDs", new ArrayList<>(Arrays.asList(lamp.mac)));
        args.putInt("DeviceType", type);
        tab.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, tab).commitNow();
        // Idling the main looper runs the work the tab posted while starting, so the returned view
        // is settled before a control is driven.
        shadowOf(Looper.getMainLooper()).idle();
        return tab.getView();
    }

    @Test
    public void colourTabFramesByType() {
        // The lamp type, then the frame's tail after 56 r g b 00; a type alone sends nothing.
        int[][] rules = {{3, 0xAA}, {20, 0xF0, 0xAA}, {84, 0xF0, 0xAA}, {99}};
        for (int[] rule : rules) {
            View view = show(new ColorTabFragment(), rule[0]);
            Runnable touch = () -> StartApp.touch(view.findViewById(R.id.fragment_rgb_wheel_hSVColorWheel1), 0, 0.5f, MotionEvent.ACTION_DOWN);
            // A one-entry rule means the touch must make the lamp record no frame with any head
            // byte.
            if (rule.length == 1) {
                assertTrue("type " + rule[0], lamp.quiet(Lamp.ANY, touch));
                continue;
            }
            byte[] frame = lamp.sent(0x56, touch);
            // The expected colour is read from the preview swatch, not fixed, so the check holds
            // wherever the touch lands on the wheel, as long as the frame matches what the tab
            // shows.
            int shown = ((ColorDrawable) view.findViewById(R.id.fragment_rgb_wheel_tvColorPrivew).getBackground()).getColor();
            // Worked example for {20, 0xF0, 0xAA}: the length is 7, so copyOf pads 56 r g b 00
            // with two zeros, and the loop writes 0xF0 at index 5 and 0xAA at index 6. For {3,
            // 0xAA} the frame is six bytes ending in 0xAA.
            byte[] want = Arrays.copyOf(bytes(0x56, Color.red(shown), Color.green(shown), Color.blue(shown), 0), rule.length + 4);
            for (int i = 1; i < rule.length; i++) want[4 + i] = (byte) rule[i];
            assertArrayEquals("type " + rule[0], want, frame);
        }
    }

    /** Taps a button of the tab shown for this lamp type and returns the frame with the head byte it sent. */
    private byte[] tap(Fragment tab, int type, int button, int head) {
        View view = show(tab, type);
        // The head byte picks which sent frame comes back, so a tab may send other frames as well.
        return lamp.sent(head, () -> view.findViewById(button).performClick());
    }

    /** Whether a tap on the button of the tab shown for this lamp type sends nothing. */
    private boolean quiet(Fragment tab, int type, int button) {
        View view = show(tab, type);
        return lamp.quiet(Lamp.ANY, () -> view.findViewById(button).performClick());
    }

    @Test
    public void whiteAndCctFramesByType() {
        // The same warm button sends a three-byte 0x56 frame on type 1, a seven-byte 0x57 frame on
        // type 245 and nothing on type 20, so the frame depends on the lamp type and not on the
        // tab alone.
        assertArrayEquals(bytes(0x56, 255, 0xAA), tap(new CoolWhiteFragment(), 1, R.id.fragment_coolwhite_imgbtnWarm, 0x56));
        assertArrayEquals(bytes(0x57, 0, 0, 0, 0, 255, 0x0F, 0x75), tap(new CoolWhiteFragment(), 245, R.id.fragment_coolwhite_imgbtnWarm, 0x57));
        assertTrue(quiet(new CoolWhiteFragment(), 20, R.id.fragment_coolwhite_imgbtnWarm));
        // On type 245 this tab's warm frame differs from the cool-white tab's only at index 4,
        // which is 255 instead of 0.
        assertArrayEquals(bytes(0x57, 0, 0, 0, 255, 255, 0x0F, 0x75), tap(new CctAllFragment(), 245, R.id.fragment_cct_all_imgbtnWarm, 0x57));
        assertTrue(quiet(new CctBulbFragment(), 2, R.id.fragment_cct_bulb_imgbtnBlack));
    }

    @Test
    public void cctBulbStateOfBothChannelsFullShowsFullBrightness() {
        CctBulbFragment tab = new CctBulbFragment();
        // The tab is shown first so its views exist before the state is applied to them.
        View view = show(tab, 34);
        ColorTempDeviceStateInfo state = new ColorTempDeviceStateInfo();
        state.setWarmLevel(255);
        state.setCoolLevel(255);
        // With both channels at 255 the tab shows full light, 100 on the bar and its label, and an
        // even 50% warm share.
        tab.applyDeviceState(state);
        assertEquals(100, ((SeekBar) view.findViewById(R.id.fragment_cct_bulb_seekBar)).getProgress());
        assertEquals("100", ((TextView) view.findViewById(R.id.fragment_cct_bulb_tvLightValue)).getText().toString());
        assertEquals("50%", ((TextView) view.findViewById(R.id.fragment_cct_bulb_tvWarmValue)).getText().toString());
    }
}
