/*
 * Opens the control screens as the app does and checks their shared header behaviour. openEach
 * adds lamps of several types through StartApp and launches the device list. It then taps each
 * lamp by its list name and checks which screen class opens, that the header power button turns
 * the lamp off by the expected route, and whether a clock frame was sent. Each screen is finished
 * before the next lamp is tapped. Other tests check the progress dialog of both activity bases,
 * the timer button after the lamp's link has been closed, and the test tab screen, which has no
 * tabs.
 */
package com.Welrerio.LEDBluetoothV2;

import static com.Welrerio.LEDBluetoothV2.StartApp.added;
import static com.Welrerio.LEDBluetoothV2.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TabHost;

import com.Welrerio.LEDBluetoothV2.lamp.Lamp;
import com.aurora.LEDBlue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import smb.android.controls.SMBActivityBase;
import smb.android.controls.SMBFragmentActivity;

/** A tap on a lamp of each type opens its control screen, whose header power works and which sets the lamp's clock where the screen does; the screens and their timer button also work once the list has closed the lamp's link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp", shadows = {StartApp.RealTabHost.class, StartApp.RealTabSpec.class})
public class ControlScreensTest {

    // A clock frame is recognised only by its shape: eleven bytes starting 10 14.
    private static boolean clockSet(Lamp lamp) {
        for (byte[] frame : lamp.frames()) {
            if (frame.length == 11 && frame[0] == 0x10 && frame[1] == 0x14) return true;
        }
        return false;
    }

    /** Opens each lamp's screen from the list (at most four lamps: the BLE layer keeps four links). */
    private static void openEach(Object[][] types) {
        StartApp.phone();
        // Each row is {type, expected screen class, whether a clock frame is expected, name
        // prefix}.
        Lamp[] lamps = new Lamp[types.length];
        for (int i = 0; i < types.length; i++) {
            // The name is the prefix plus the row index and the address ends in that index, so
            // every lamp stays distinct. The list shows each lamp as "Lamp i".
            lamps[i] = added(new Lamp(types[i][3] + "-" + i, "C4:BE:84:00:01:0" + i, (Integer) types[i][0]), "Lamp " + i);
        }
        Activity list = StartApp.launch();
        for (int i = 0; i < types.length; i++) {
            Lamp lamp = lamps[i];
            Activity screen = StartApp.open(list, "Lamp " + i);
            assertEquals(types[i][1], screen.getClass());
            screen.findViewById(R.id.view_led_head_btnPowerOn).performClick();
            // Waits until the lamp reports power off before checking which route switched it.
            until(() -> !lamp.power);
            // a relay (timer-type) lamp is switched through its power characteristic, the others by frame
            assertEquals(!lamp.name.startsWith("FluxBlue"), lamp.received(0xCC, 0x24, 0x33));
            // Waits for the clock frame only for types expected to send one; the next assertion
            // checks both cases.
            if ((Boolean) types[i][2]) until(() -> clockSet(lamp));
            assertEquals(types[i][2], clockSet(lamp));
            // Finishing the screen returns to the same list before the next lamp is tapped.
            screen.finish();
        }
    }

    @Test
    public void aSecondProgressDialogLeavesNoneShowingOnceDismissed() {
        // Each activity base shows two progress dialogs in a row and dismisses once. No dialog
        // ever shown may still be visible.
        SMBActivityBase list = Robolectric.buildActivity(SMBActivityBase.class).setup().get();
        list.showProgress("1");
        list.showProgress("2");
        list.dismissProgress();
        SMBFragmentActivity screen = Robolectric.buildActivity(SMBFragmentActivity.class).setup().get();
        screen.showProgress("1");
        screen.showProgress("2");
        screen.dismissProgress();
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
    }

    @Test
    public void colourAndWhiteLampsOpenTheirScreens() {
        openEach(new Object[][]{{0x44, TabRGBWActivity.class, true, "LEDBLE"}, {0x03, TabRGBActivity.class, true, "LEDBLE"},
                {0x22, TabCCT_BulbActivity.class, true, "LEDBLE"}, {0x02, TabCCT_ALLActivity.class, false, "LEDBLE"}});
    }

    @Test
    public void brightnessXmasAndSpeakerLampsOpenTheirScreens() {
        openEach(new Object[][]{{0x01, TabBrightnessActivity.class, false, "FluxBlue"},
                {0xE1, TabBrightnessXmasActivity.class, true, "LEDBLE"}, {0xF5, TabSoundBulbActivity.class, true, "LEDSpeaker"}});
    }

    @Test
    public void screensOpenAndTheirTimerButtonOpensTheTimerListAfterTheListHasGone() {
        Lamp lamp = new Lamp("LEDBLE-0", "C4:BE:84:00:01:00", 0x44);
        // the device list closes the connection manager when it is destroyed behind a screen: the lamp's link and info go
        StartApp.connect(lamp).close();
        // Each row pairs a screen class and lamp type with the timer list its clock button must
        // start. Types 0x02 and 0x01 expect TimerListActivityRFStar.
        Object[][] screens = {{TabRGBWActivity.class, 0x44, TimerListActivity.class}, {TabRGBActivity.class, 0x03, TimerListActivity.class},
                {TabCCT_BulbActivity.class, 0x22, TimerListActivity.class}, {TabBrightnessXmasActivity.class, 0xE1, TimerListActivity.class},
                {TabSoundBulbActivity.class, 0xF5, TimerListActivity.class}, {TabCCT_ALLActivity.class, 0x02, TimerListActivityRFStar.class},
                {TabBrightnessActivity.class, 0x01, TimerListActivityRFStar.class}};
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Activity shown = StartApp.control((Class<Activity>) screen[0], (Integer) screen[1], lamp);
            shown.findViewById(R.id.view_led_head_btnClock).performClick();
            // Only the class name of the next started intent's component is compared.
            assertEquals(((Class<?>) screen[2]).getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theTabTestScreenOpensWithNoTabs() {
        Activity screen = Robolectric.buildActivity(TestTabActivity.class).setup().get();
        // After setup, the test tab screen's TabHost has no tab children.
        assertEquals(0, ((TabHost) screen.findViewById(android.R.id.tabhost)).getTabWidget().getChildCount());
    }
}
