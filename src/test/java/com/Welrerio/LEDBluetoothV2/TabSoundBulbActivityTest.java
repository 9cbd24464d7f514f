/*
 * Drives the speaker bulb's control screen, reached from the launched app, through three checks in
 * order. First, answering the sound prompts sends the matching frames. Second, each item under the
 * header's "more" button starts the right screen with the right extras. Third, Back on the record
 * tab opens a popup instead of leaving. yes() and more() wrap the dialog and menu steps, and
 * until() waits for the bulb to record each frame.
 */
package com.Welrerio.LEDBluetoothV2;

import static com.Welrerio.LEDBluetoothV2.StartApp.pick;
import static com.Welrerio.LEDBluetoothV2.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TabHost;

import com.Welrerio.LEDBluetoothV2.lamp.Lamp;
import com.aurora.LEDBlue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The speaker bulb's screen: the sound prompt, the "more" menu, and Back on the record tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartApp.RealTabHost.class, StartApp.RealTabSpec.class})
public class TabSoundBulbActivityTest {

    // Finds the open dialog by its prompt text, accepts it, and idles the main looper so the work
    // posted by the answer runs before the caller waits on the frame.
    private static void yes(int prompt) {
        StartApp.dialog(RuntimeEnvironment.getApplication().getString(prompt)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the menu item under the header's "more" button; returns what it started. */
    private static ShadowActivity.IntentForResult more(Activity screen, int item) {
        screen.findViewById(R.id.view_led_head_btnMore).performClick();
        pick(screen.getString(item));
        // Reading the next start-for-result also takes it off the shadow's queue, so each call
        // sees only the start its own item made.
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    @Test
    public void soundPromptMoreMenuAndRecordTabBack() {
        StartApp.phone();
        Lamp bulb = StartApp.added(new Lamp("LEDSpeaker-1", "C4:BE:84:00:02:01", 0xF5), "Speaker");
        // Set before the screen opens. The FM prompt answered next appears without any tap, while
        // the ring prompt needs the floating view.
        bulb.soundMode = 2;
        Activity screen = StartApp.open(StartApp.launch(), "Speaker");

        yes(R.string.sound_play_fm);
        until(() -> bulb.received(0x89, 0x01, 0x98));
        screen.findViewById(R.id.activity_tab_FloatingView).performClick();
        yes(R.string.sound_play_ring);
        until(() -> bulb.received(0x75, 0x03, 0x57));

        assertEquals(TimerListActivity.class.getName(), more(screen, R.string.soundbulb_menu_timer).intent.getComponent().getClassName());
        ShadowActivity.IntentForResult fm = more(screen, R.string.soundbulb_menu_fm);
        assertEquals(FMRadioActivity.class.getName(), fm.intent.getComponent().getClassName());
        assertEquals(12, fm.requestCode);
        assertNotNull(fm.intent.getSerializableExtra("DevStateInfo"));
        ShadowActivity.IntentForResult calls = more(screen, R.string.soundbulb_menu_calls);
        assertEquals(CallsRemindedActivity.class.getName(), calls.intent.getComponent().getClassName());
        assertEquals(bulb.mac, calls.intent.getStringArrayExtra("DeviceUniIDs")[0]);

        more(screen, R.string.soundbulb_menu_sound);
        StartApp.ready(screen);
        android.widget.Switch power = StartApp.popup().findViewById(R.id.uc_pop_sound_visualizer_switchPower);
        // Flipping the switch twice sends both the on and the off frame whatever state the popup
        // opened in, so the wait below can ask for both.
        power.setChecked(!power.isChecked());
        power.setChecked(!power.isChecked());
        until(() -> bulb.received(0x72, 0x01, 0x27) && bulb.received(0x72, 0x00, 0x27));

        ((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag("TAB_RGB_RECORD");
        // Back is sent as a full down-then-up pair, as a real key press delivers it.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // On the record tab, Back must keep the screen open and show the popup with the go-to-list
        // entry instead.
        assertFalse(screen.isFinishing());
        assertTrue(StartApp.find(StartApp.popup(), screen.getString(R.string.MicRecord_goList)) != null);
    }
}
