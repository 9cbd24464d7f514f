/*
 * Drives the FM radio of a speaker bulb (type 0xF5) through one session: power on, scan, tune,
 * rename, then return to the bulb screen and reopen. It uses StartApp's real TabHost shadows, so
 * the bulb's tabbed control screen builds. Each step checks the frame the lamp received and what
 * the screen shows. The radio's result is handed back to the bulb screen before it reopens, and
 * the reopened radio must show the same stations, names and frequency.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.Welrerio.LEDBluetoothV2.lamp.Lamp;
import com.aurora.LEDBlue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The FM radio of the speaker bulb screen: power, scan, tune and rename, on a stand-in speaker bulb. */
@Config(shadows = {StartApp.RealTabHost.class, StartApp.RealTabSpec.class})
@RunWith(RobolectricTestRunner.class)
public class FMRadioActivityTest {

    /** Opens the FM radio as the speaker bulb screen's "more" menu does. */
    private static FMRadioActivity open(TabSoundBulbActivity bulb) {
        // The "more" button opens a popup, and its FM entry starts the radio for a result, which
        // is built and then awaited until loaded.
        bulb.findViewById(R.id.view_led_head_btnMore).performClick();
        StartApp.popup().findViewById(R.id.head_more_tvStartFM).performClick();
        return StartApp.ready((FMRadioActivity) StartApp.start(shadowOf(bulb).getNextStartedActivityForResult().intent));
    }

    private static String row(ListView list, int position, int id) {
        // Passing a null convertView makes the adapter inflate a fresh row from its current data.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void powerScanTuneAndRenameAStation() {
        Lamp lamp = new Lamp("LEDSpeaker-0", "AA:00:00:00:00:F5", 0xF5);
        StartApp.connect(lamp);
        TabSoundBulbActivity bulb = StartApp.control(TabSoundBulbActivity.class, 0xF5, lamp);
        FMRadioActivity fm = open(bulb);
        TextView frequency = fm.findViewById(R.id.fm_tvCurrentFM);
        ListView list = fm.findViewById(R.id.fm_listView);

        // Before power-on, no frequency is shown.
        assertEquals("", frequency.getText().toString());
        fm.findViewById(R.id.fm_btnPlay).performClick();
        StartApp.ready(fm);
        // After the power frame 72 01 27, the display reads 98.1.
        assertTrue(lamp.received(0x72, 0x01, 0x27));
        assertEquals("98.1", frequency.getText().toString());
        // The radio reports result code 1, and the bulb state it returns under "DeviceUniIDs" is
        // 2.
        assertEquals(1, shadowOf(fm).getResultCode());
        assertEquals(2, ((RGBCWSpeakerBulbStateInfo) shadowOf(fm).getResultIntent().getSerializableExtra("DeviceUniIDs")).getState());

        // Stations are given in kHz, out of order: 98.1 MHz ends up as row 0, so 101.5 MHz is row
        // 1.
        lamp.stations = new int[]{101500, 98100};
        fm.findViewById(R.id.fm_btnScan).performClick();
        StartApp.ready(fm);
        assertTrue(lamp.received(0x83, 0x01, 0x38));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("98.1 MHz", row(list, 0, R.id.uc_cell_fmchannel_tvFrequency));

        shadowOf(list).performItemClick(1);
        StartApp.ready(fm);
        // Bytes 01 8C 7C carry 101500 in big-endian order (65536 + 35964), the frequency of the
        // tapped row 1.
        assertTrue(lamp.received(0x85, 0x00, 0x01, 0x8C, 0x7C, 0x58));
        assertEquals(101500, lamp.frequency);
        assertEquals("101.5", frequency.getText().toString());

        // Long-pressing row 1 opens its menu, and Rename there brings up a text dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        StartApp.pick(fm.getString(R.string.txt_Rename));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Jazz");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.idle(10);
        assertEquals("Jazz", row(list, 1, R.id.uc_cell_fmchannel_tvName));

        fm.finish();
        // Delivers the radio's result to the bulb screen as onActivityResult would, so the bulb
        // screen learns that the radio is on.
        shadowOf(bulb).receiveResult(fm.getIntent(), shadowOf(fm).getResultCode(), shadowOf(fm).getResultIntent());
        FMRadioActivity again = open(bulb);   // the screen kept the state the radio returned: on
        ListView list2 = again.findViewById(R.id.fm_listView);
        assertEquals(2, list2.getAdapter().getCount());
        assertEquals("Jazz", row(list2, 1, R.id.uc_cell_fmchannel_tvName));
        assertEquals("101.5", ((TextView) again.findViewById(R.id.fm_tvCurrentFM)).getText().toString());
    }
}
