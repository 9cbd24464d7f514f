/*
 * Runs the timer screens end to end against a lamp connected through StartApp. The list reads the
 * lamp's timers, an editor is started from the list's own recorded intent, and saving writes the
 * updated timer frame back to the lamp, which the tests then cut into slots. connect() must come
 * first, since extras() and every slot check read the lamp field it sets. next() and save() replay
 * the system's activity-result loop, so the list receives its editors' results. The tests cover
 * the LED lamps' 14-byte slots, the speaker bulb's 19-byte slots with FM and ring timers, and the
 * separate RF list with its own records.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BulbCommands;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheel;
import com.Welrerio.LEDBluetoothV2.View.TimeLineChangeView;
import com.Welrerio.LEDBluetoothV2.lamp.Lamp;
import com.aurora.LEDBlue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The timer jobs on a stand-in lamp: the list opened from the control screen's clock button (the
 * other jobs open it with the extras that button sends), its editors started for result as the
 * list starts them, and the frames the lamp receives.
 */
@RunWith(RobolectricTestRunner.class)
// The real TabHost, whose tabs the control screens measure (Robolectric's own keeps them apart).
@Config(shadows = {StartApp.RealTabHost.class, StartApp.RealTabSpec.class})
public class TimerJobsTest {

    // Set by connect() in each test. Every helper that builds extras or reads frames uses it.
    private Lamp lamp;

    private Lamp connect(String name, int type) {
        lamp = new Lamp(name, "AA:00:00:00:00:07", type);
        StartApp.connect(lamp);
        return lamp;
    }

    // Builds the address list, type and version extras from the current lamp, so it fails on a
    // null lamp if connect() has not run.
    private Intent extras(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(lamp.mac)))
                .putExtra("DeviceType", lamp.type).putExtra("MinDeviceVersion", lamp.version);
    }

    private <T extends Activity> T open(Class<T> screen) {
        return StartApp.ready(StartApp.create(screen, extras(screen)).get());
    }

    /** Starts the editor the screen asked for, as the system would. */
    private <T extends Activity> T next(Activity from, Class<T> expected) {
        // Taking the intent from the shadow checks which editor the list chose and also removes
        // that start from the queue, so the next call sees the next start.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The editor is built from the list's own intent, so it reads exactly the extras the list
        // put in.
        return StartApp.create(expected, intent).get();
    }

    /** Saves, waits for the frames, and hands the editor's result back to the list. */
    private void save(Activity editor, int saveId, Activity list) {
        click(editor, saveId);
        StartApp.ready(editor);
        assertTrue(editor.isFinishing());
        assertEquals(1, shadowOf(editor).getResultCode());
        // receiveResult matches the editor's intent against the list's recorded starts to find the
        // request code. This works only because next() created the editor from that same intent.
        shadowOf(list).receiveResult(editor.getIntent(), 1, null);
        // Waits again so the list's work after the result is done before rows or frames are
        // checked.
        StartApp.ready(list);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    private static void tap(Activity activity, int row) {
        // Passes null as the view and the row number as both position and id.
        list(activity).performItemClick(null, row, row);
    }

    private static TimerDetailItem timer(int hour, int weekMask, int action) {
        // Every timer built here fires at half past the given hour and is active. The mask and
        // action keep only their low byte.
        TimerDetailItem item = new TimerDetailItem();
        item.hour = hour;
        item.minute = 30;
        item.weekMask = (byte) weekMask;
        item.actionType = (byte) action;
        item.active = true;
        return item;
    }

    /** Slot index of a timer frame: 14 bytes a slot on the LED lamps, 19 on the speaker bulb. */
    private static byte[] slot(byte[] frame, int index, int size) {
        // The frame's first byte comes before slot 0. For index 2 of 19-byte slots, the copy runs
        // from 39 up to, but not including, 58.
        return Arrays.copyOfRange(frame, 1 + index * size, 1 + (index + 1) * size);
    }

    @Test
    public void listShowsTheLampsTimersAndClock() {
        connect("LEDBLE-7", 0x44);
        // Two timers are put on the lamp before any screen opens, so the list must show exactly
        // these two rows.
        lamp.timers = LedCommandCodec.encodeTimers(new ArrayList<>(Arrays.asList(timer(7, 0x7E, 0x41), timer(22, 0x22, 0x25))));
        // Opened as the device list opens the lamp's control screen, then through its clock button.
        TabRGBWActivity tabs = StartApp.control(TabRGBWActivity.class, lamp.type, lamp);
        Calendar clock = Calendar.getInstance();
        clock.set(2031, Calendar.MARCH, 4, 5, 6);
        // The lamp's clock is set apart from the phone's current time, so the date the list shows
        // can only have come from the lamp.
        lamp.setClock(clock);
        click(tabs, R.id.view_led_head_btnClock);
        // The clock button uses a plain start, not one for result, so the plain started-activity
        // queue is read here.
        Intent timers = shadowOf(tabs).getNextStartedActivity();
        assertEquals(TimerListActivity.class.getName(), timers.getComponent().getClassName());
        TimerListActivity screen = StartApp.ready(StartApp.create(TimerListActivity.class, timers).get());
        // Opening the list must have sent this frame to the lamp.
        assertTrue(lamp.received(0x24, 0x2A, 0x2B, 0x42));
        assertEquals(2, list(screen).getAdapter().getCount());
        assertTrue(((TextView) screen.findViewById(R.id.activity_timerlist_tvDeviceTime)).getText().toString().startsWith("2031-03-04"));
    }

    @Test
    public void addColourTimerOnTwoDays() {
        connect("LEDBLE-7", 0x44);
        TimerListActivity screen = open(TimerListActivity.class);
        click(screen, R.id.activity_timerlist_btnAddTimer);
        Activity editor = next(screen, TimerEditActivity.class);

        click(editor, R.id.activity_timer_edit_btnWeekInfo);
        // Row 0 lands on bit 1 and row 2 on bit 3 of the mask checked below.
        ListView days = (ListView) StartApp.popup().findViewById(R.id.uc_pop_valueitem_multi_picker_lstView);
        days.performItemClick(null, 0, 0);
        days.performItemClick(null, 2, 2);
        click(StartApp.popup(), R.id.uc_pop_valueitem_multi_picker_btnConfirm);
        click(editor, R.id.activity_timer_edit_btnMode);
        HSVColorWheel wheel = (HSVColorWheel) StartApp.popup().findViewById(R.id.fragment_rgb_both_wheel_hSVColorWheel1);
        wheel.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 40, 5, 0));
        // The expected colour is computed from the same touch point at full value, so the three
        // colour bytes are compared without fixed numbers.
        int colour = wheel.getColorAt(40, 5, new float[]{0, 0, 1});
        click(StartApp.popup(), R.id.uc_pop_timermode_picker_btnConfirm);
        save(editor, R.id.activity_timer_edit_btnSave, screen);

        // The new timer is the only one, so it sits in slot 0.
        byte[] slot = slot(lamp.timers, 0, 14);
        assertEquals((byte) 0xF0, slot[0]);
        assertEquals(0x0A, slot[7]);   // Monday and Wednesday: bits 1 and 3
        assertEquals(0x41, slot[8]);
        assertEquals((byte) Color.red(colour), slot[9]);
        assertEquals((byte) Color.green(colour), slot[10]);
        assertEquals((byte) Color.blue(colour), slot[11]);
        assertEquals((byte) 0xF0, slot[13]);
        assertEquals(1, list(screen).getAdapter().getCount());
    }

    @Test
    public void editThenDeleteATimer() {
        connect("LEDBLE-7", 0x44);
        lamp.timers = LedCommandCodec.encodeTimers(new ArrayList<>(Arrays.asList(timer(7, 0x7E, 0x41), timer(22, 0x22, 0x25))));
        TimerListActivity screen = open(TimerListActivity.class);
        tap(screen, 0);
        StartApp.pick(screen.getString(R.string.TIMER_Item_Edit));
        TimerEditActivity editor = next(screen, TimerEditActivity.class);
        // Switching the first timer off sets its last slot byte to 0x0F, where the timer added in
        // the colour test carries 0xF0.
        click(editor, R.id.activity_timer_edit_rdbtnOff);
        save(editor, R.id.activity_timer_edit_btnSave, screen);
        assertEquals(0x0F, slot(lamp.timers, 0, 14)[13]);
        // Byte 4 holds the hour, so the second timer must still read 22 after only the first was
        // edited.
        assertEquals(22, slot(lamp.timers, 1, 14)[4]);

        tap(screen, 1);
        StartApp.pick(screen.getString(R.string.TIMER_Item_Delete));
        // After the confirmation is accepted, slot 1's first byte reads 0x0F and one row is left.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.ready(screen);
        assertEquals(0x0F, slot(lamp.timers, 1, 14)[0]);
        assertEquals(1, list(screen).getAdapter().getCount());
    }

    @Test
    public void sunriseTimerKeepsBothLightBars() {
        connect("LEDBLE-7", 0x34);
        TimerListActivity screen = open(TimerListActivity.class);
        click(screen, R.id.activity_timerlist_btnAddTimer);
        // Add opens a picker of timer kinds before any editor, and sunrise leads to the sun-mode
        // editor.
        StartApp.pick(screen.getString(R.string.TIMER_SUN_Title_Sunrise));
        TimerEditChangeSunModeActivity editor = next(screen, TimerEditChangeSunModeActivity.class);
        ((SeekBar) editor.findViewById(R.id.activity_timer_edit_sunmode_seekBarEndLight)).setProgress(100);
        // Start light 200 pushes the end light to 213, 13 above it.
        ((SeekBar) editor.findViewById(R.id.activity_timer_edit_sunmode_seekBarStartLight)).setProgress(200);
        // The end bar is set first so that raising the start bar past it exercises the push. In
        // the other order there would be nothing to push.
        save(editor, R.id.activity_timer_edit_sunmode_btnSave, screen);
        byte[] slot = slot(lamp.timers, 0, 14);
        // The hour is never set here, so 6 is what the editor starts with. Bytes 10 and 11 carry
        // the start and end light.
        assertEquals(6, slot[4]);
        assertEquals((byte) 0xA1, slot[8]);
        assertEquals(30, slot[9]);
        assertEquals((byte) 200, slot[10]);
        assertEquals((byte) 213, slot[11]);
    }

    @Test
    public void sunTimeLineDrawsBeforeItsTransitionIsSet() {
        // The view is drawn right after layout with no transition set; the test passes as long as
        // draw does not throw.
        TimeLineChangeView line = new TimeLineChangeView(RuntimeEnvironment.getApplication());
        line.layout(0, 0, 300, 150);
        line.draw(new Canvas(Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888)));
    }

    private TimerListActivity openSpeaker() {
        connect("LEDSpeaker-1", 245);
        // The FM timer is seeded first and the ring timer second, so list rows 0 and 1 open the FM
        // and ring editors, and added timers land from slot 2 on.
        TimerDetailItem fm = timer(6, 0x7E, 0x03);
        fm.extra2 = 1;
        fm.extra7 = 10;
        TimerDetailItem ring = timer(7, 0x7E, 0x03);
        ring.extra2 = 2;
        // An extra6 of 1 is why the ring editor first shows RING_1.
        ring.extra6 = 1;
        // Speaker timers are encoded with the bulb's own builder, whose slots are 19 bytes instead
        // of the codec's 14.
        lamp.timers = BulbCommands.buildTimerCommand(new ArrayList<>(Arrays.asList(fm, ring)));
        return open(TimerListActivity.class);
    }

    @Test
    public void speakerLightTimer() {
        TimerListActivity screen = openSpeaker();
        click(screen, R.id.activity_timerlist_btnAddTimer);
        StartApp.pick(screen.getString(R.string.TIMER_SUN_Title_Normal));
        // Normal on the speaker bulb opens the speaker subclass of the editor, so the shared
        // editor type still holds it.
        TimerEditActivity editor = next(screen, TimerEditActivitySpeaker.class);
        click(editor, R.id.activity_timer_edit_btnMode);
        click(StartApp.popup(), R.id.uc_pop_timermode_picker_rgbcw_rdbtnCCT);
        click(StartApp.popup(), R.id.uc_pop_timermode_picker_rgbcw_btnConfirm);
        save(editor, R.id.activity_timer_edit_btnSave, screen);
        // The two seeded timers fill slots 0 and 1, so the added one is slot 2.
        byte[] slot = slot(lamp.timers, 2, 19);
        assertEquals(1, slot[0]);
        assertEquals(0x42, slot[7]);
        assertEquals((byte) 0xFF, slot[11]);   // warm in value4, cool in extra1
        assertEquals(0, slot[12]);
        assertEquals(0, slot[13]);             // no sound
        assertEquals(3, list(screen).getAdapter().getCount());
    }

    @Test
    public void newFmAndRingTimersFromAdd() {
        TimerListActivity screen = openSpeaker();
        click(screen, R.id.activity_timerlist_btnAddTimer);
        StartApp.pick(screen.getString(R.string.sound_timer_paly_fm));
        // The FM and ring editors share the same save button id.
        save(next(screen, TimerEditActivityFM.class), R.id.activity_timer_ring_btnSave, screen);
        click(screen, R.id.activity_timerlist_btnAddTimer);
        StartApp.pick(screen.getString(R.string.sound_timer_paly_ring));
        save(next(screen, TimerEditActivityRing.class), R.id.activity_timer_ring_btnSave, screen);
        // Byte 13 tells the kinds apart: 1 for FM, 2 for ring, and 0 for the light timer.
        assertEquals(1, slot(lamp.timers, 2, 19)[13]);
        assertEquals(2, slot(lamp.timers, 3, 19)[13]);
        assertEquals(4, list(screen).getAdapter().getCount());
    }

    @Test
    public void fmTimerPlayMinutes() {
        TimerListActivity screen = openSpeaker();
        tap(screen, 0);
        StartApp.pick(screen.getString(R.string.TIMER_Item_Edit));
        TimerEditActivityFM editor = next(screen, TimerEditActivityFM.class);
        // The FM editor hides the ring button its layout carries.
        assertEquals(View.GONE, editor.findViewById(R.id.activity_timer_ring_btnSelectRing).getVisibility());
        ((SeekBar) editor.findViewById(R.id.activity_timer_ring_seekBarPlayTime)).setProgress(25);
        save(editor, R.id.activity_timer_ring_btnSave, screen);
        byte[] slot = slot(lamp.timers, 0, 19);
        assertEquals(1, slot[13]);
        // The slider's 25 must reach the slot's last byte, index 18.
        assertEquals(25, slot[18]);
    }

    @Test
    public void ringTimerOpensTheRingEditor() {
        TimerListActivity screen = openSpeaker();
        tap(screen, 1);
        StartApp.pick(screen.getString(R.string.TIMER_Item_Edit));
        TimerEditActivityRing editor = next(screen, TimerEditActivityRing.class);
        assertEquals(CallsRemindedActivity.RING_NAME.RING_1.displayName,
                ((TextView) editor.findViewById(R.id.activity_timer_ring_tvSelectRing)).getText().toString());
        click(editor, R.id.activity_timer_ring_btnSelectRing);
        StartApp.ready(editor);
        // The ring popup lists rings by display name, so RING_3 is picked by that name.
        StartApp.pick(CallsRemindedActivity.RING_NAME.RING_3.displayName);
        click(StartApp.popup(), R.id.uc_pop_ring_select_btnConfirm);
        save(editor, R.id.activity_timer_ring_btnSave, screen);
        byte[] slot = slot(lamp.timers, 1, 19);
        assertEquals(2, slot[13]);
        assertEquals(3, slot[17]);   // the ring id, lowest byte in extra6
    }

    @Test
    public void rfTimerWrittenAndListedAfterReopening() {
        connect("FluxBlue-2", 0x21);
        TimerListActivityRFStar screen = open(TimerListActivityRFStar.class);
        click(screen, R.id.activity_timerlist_btnAddTimer);
        TimerEditActivityRFStar editor = next(screen, TimerEditActivityRFStar.class);
        // Every day is the only field changed, so the time stays at whatever the editor filled in.
        click(editor, R.id.activity_timer_edit_rfstar_cbEveryDay);
        save(editor, R.id.activity_timer_edit_rfstar_btnSave, screen);
        byte[] record = lamp.rfTimers.get(0);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 2);
        // The expected hour comes from the current time plus two minutes, so the check assumes the
        // editor fills in that time when none is chosen.
        assertEquals(at.get(Calendar.HOUR_OF_DAY), record[2]);
        assertEquals(2, record[8]);   // every day
        // A second list opened from scratch still shows one row, so the record is read back from
        // the lamp rather than kept by the first screen.
        assertEquals(1, list(open(TimerListActivityRFStar.class)).getAdapter().getCount());
    }

    private static void click(View root, int id) {
        // Overload for popup content views, whose controls are not in the activity's layout.
        root.findViewById(id).performClick();
    }
}
