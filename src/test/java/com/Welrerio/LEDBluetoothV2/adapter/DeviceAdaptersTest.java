/*
 * Checks the row and header views that two list adapters build from lamp records under
 * Robolectric. A helper fills an LedDeviceInfo with a name, MAC, type and connection state. The
 * tests then read back which views are visible, the texts and the icon resource of
 * DeviceListAdapter rows and of its group header, and which DeviceSelectAdapter rows come out
 * ticked.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Data.DeviceGroup;
import com.aurora.LEDBlue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs with the plain android Application class in place of any application class the manifest
 * names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceAdaptersTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The local name is "Lamp " plus the MAC, so a row showing it can be told apart from a row
     * showing the device name.
     */
    private static LedDeviceInfo lamp(String name, String mac, int type, LedDeviceInfo.DeviceState state) {
        LedDeviceInfo info = new LedDeviceInfo();
        info.setDeviceName(name);
        info.setMacAddress(mac);
        info.setLocalName("Lamp " + mac);
        info.setDeviceType(type);
        info.setState(state);
        return info;
    }

    @Test
    public void deviceRowsFollowLampTypeAndConnection() {
        DeviceGroup group = new DeviceGroup("other", "other", false);
        group.getDevices().addAll(Arrays.asList(
                lamp("LEDBLE-01", "A1", 0, LedDeviceInfo.DeviceState.STATE_NO_CONNECT),
                lamp("LEDBLE-02", "A2", 0x14, LedDeviceInfo.DeviceState.STATE_CONNECTED),
                lamp("LEDBLE-03", "A3", 0xF5, LedDeviceInfo.DeviceState.STATE_NO_CONNECT),
                lamp("LEDBLE-04", "A4", 0x03, LedDeviceInfo.DeviceState.STATE_CONNECTING)));
        DeviceListAdapter adapter = new DeviceListAdapter(activity, new ArrayList<>(Arrays.asList(group)));

        // With a null convertView, each call inflates a new row. A type 0 lamp that was never
        // connected gets the new-device layout with an add button, which shows its device name
        // LEDBLE-01.
        View fresh = adapter.getChildView(0, 0, false, null, null);
        assertNotNull(fresh.findViewById(R.id.uc_cell_deivce_new_btnAddNewDevice));
        assertEquals("LEDBLE-01", ((TextView) fresh.findViewById(R.id.uc_cell_deivce_new_tvDetail)).getText().toString());

        // Type 0x14 while connected: the title shows the local name "Lamp A2", the icon is the
        // RGBW one, the power button is visible and the connect label is gone.
        View rgbw = adapter.getChildView(0, 1, false, null, null);
        assertEquals("Lamp A2", ((TextView) rgbw.findViewById(R.id.uc_deivce_list_cell_tvTitle)).getText().toString());
        // Robolectric's drawable shadow records the resource id a drawable was loaded from, and
        // the icon is compared by that id.
        assertEquals(R.drawable.icon_led_rgbw, shadowOf(((ImageView) rgbw.findViewById(R.id.uc_deivce_list_cell_ivImage)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, rgbw.findViewById(R.id.uc_deivce_list_cell_btnPowerOn).getVisibility());
        assertEquals(View.GONE, rgbw.findViewById(R.id.tv_connect).getVisibility());

        // Type 0xF5 while not connected: the speaker icon appears, the connect label shows and the
        // power button is hidden, the reverse of the connected row.
        View speaker = adapter.getChildView(0, 2, false, null, null);
        assertEquals(R.drawable.icon_led_speaker, shadowOf(((ImageView) speaker.findViewById(R.id.uc_deivce_list_cell_ivImage)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, speaker.findViewById(R.id.tv_connect).getVisibility());
        assertEquals(View.GONE, speaker.findViewById(R.id.uc_deivce_list_cell_btnPowerOn).getVisibility());

        // A lamp that is still connecting shows the progress bar and hides the power button.
        View connecting = adapter.getChildView(0, 3, false, null, null);
        assertEquals(View.VISIBLE, connecting.findViewById(R.id.uc_deivce_list_cell_progressBar).getVisibility());
        assertEquals(View.GONE, connecting.findViewById(R.id.uc_deivce_list_cell_btnPowerOn).getVisibility());
    }

    @Test
    public void userGroupHeaderShowsItsDisplayName() {
        // The header must show the second constructor argument, Kitchen, not the first one,
        // g-1234.
        DeviceGroup group = new DeviceGroup("g-1234", "Kitchen", true);
        group.getDevices().add(lamp("LEDBLE-05", "A5", 0x14, LedDeviceInfo.DeviceState.STATE_CONNECTED));
        View header = new DeviceListAdapter(activity, new ArrayList<>(Arrays.asList(group))).getGroupView(0, true, null, null);
        assertEquals("Kitchen", ((TextView) header.findViewById(R.id.uc_cell_group_header_tvTitle)).getText().toString());
    }

    @Test
    public void widgetChoicesSavedByNameShowTicked() {
        ArrayList<LedDeviceInfo> lamps = new ArrayList<>(Arrays.asList(
                lamp("Triones-1", "B1", 0x14, LedDeviceInfo.DeviceState.STATE_CONNECTED),
                lamp("Triones-2", "B2", 0x14, LedDeviceInfo.DeviceState.STATE_CONNECTED)));
        // Selections are matched by device name: Triones-2 matches the second lamp, so only row 1
        // comes out ticked.
        DeviceSelectAdapter adapter = new DeviceSelectAdapter(activity, lamps, new ArrayList<>(Arrays.asList("Triones-2")), null);
        assertFalse(((CheckBox) adapter.getView(0, null, null).findViewById(R.id.uc_cell_valueitem_multi_chkSelect)).isChecked());
        assertTrue(((CheckBox) adapter.getView(1, null, null).findViewById(R.id.uc_cell_valueitem_multi_chkSelect)).isChecked());
    }
}
