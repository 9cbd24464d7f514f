/*
 * Checks DeviceDatabase as the device list uses it. Lamps are saved through added() and moved into
 * user groups. loadGroups sorts a given list of lamps into the user groups first and a last, fixed
 * group for the rest. The same records are read back by address, renamed, and found by the names
 * the widget stores. Each test builds its own lamps and groups and assumes an empty database at
 * the start.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** The saved lamps and their groups as the device list uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceDatabaseTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void addedLampsAreListedInTheirGroupsAndTheRestInTheOtherGroup() {
        LedDeviceInfo a = added("AA:01", "Kitchen", 0x44);
        LedDeviceInfo b = added("AA:02", "Hall", 0x44);
        LedDeviceInfo c = added("AA:03", "Desk", 0x33);
        DeviceGroup g = DeviceDatabase.createGroup("Downstairs", ctx);
        // moveDeviceToGroup takes the group's own id list and name; the name is the key later
        // stored on the lamp.
        DeviceDatabase.moveDeviceToGroup(a, g.getDeviceIds(), g.getName(), ctx);
        DeviceDatabase.moveDeviceToGroup(b, g.getDeviceIds(), g.getName(), ctx);

        // Only the lamps passed in are sorted: the user group comes first, then the group of
        // ungrouped lamps, which cannot be moved.
        ArrayList<DeviceGroup> groups = DeviceDatabase.loadGroups(list(a, b, c), ctx);
        assertEquals(2, groups.size());
        DeviceGroup user = groups.get(0);
        assertTrue(user.isUserGroup());
        assertEquals("Downstairs", user.getDisplayName());
        // A group keeps its lamps in the order they were moved in.
        assertEquals(Arrays.asList("AA:01", "AA:02"), user.getDeviceIds());
        assertFalse(groups.get(1).isUserGroup());
        assertFalse(groups.get(1).isMovable());
        assertEquals(Arrays.asList("AA:03"), groups.get(1).getDeviceIds());

        // what a scan reads back for a saved lamp
        DeviceRecord saved = DeviceDatabase.findByMac("AA:01", ctx);
        assertEquals("Kitchen", saved.getLocalName());
        assertEquals(0x44, saved.getDeviceType());
        // The version set by added() reads back as the LED version.
        assertEquals(2, saved.getLedVersion());
        // The group key stored on the lamp is the group's name, not its display name.
        assertEquals(g.getName(), saved.getGroupUniId());
        assertNull(DeviceDatabase.findByMac("AA:09", ctx));
    }

    @Test
    public void removingALampFromItsGroupKeepsItAdded() {
        LedDeviceInfo a = added("AA:01", "Kitchen", 0x44);
        DeviceGroup g = DeviceDatabase.createGroup("Downstairs", ctx);
        DeviceDatabase.moveDeviceToGroup(a, g.getDeviceIds(), g.getName(), ctx);

        // removeDevice takes the lamp out of its group but keeps its saved record, now with no
        // group key.
        DeviceDatabase.removeDevice("AA:01", ctx);
        ArrayList<DeviceGroup> groups = DeviceDatabase.loadGroups(list(a), ctx);
        // The user group is still listed, empty, and the lamp falls into the other group.
        assertTrue(groups.get(0).getDevices().isEmpty());
        assertEquals(Arrays.asList("AA:01"), groups.get(1).getDeviceIds());
        DeviceRecord saved = DeviceDatabase.findByMac("AA:01", ctx);
        assertNotNull(saved);
        assertEquals("Kitchen", saved.getLocalName());
        assertNull(saved.getGroupUniId());
    }

    @Test
    public void renamesAreStored() {
        LedDeviceInfo a = added("AA:01", "Kitchen", 0x44);
        DeviceGroup g = DeviceDatabase.createGroup("Downstairs", ctx);
        // The collapsed state is saved along with the rename, as the later read shows.
        g.setExpanded(false);
        DeviceDatabase.renameGroup(g, "Ground floor", ctx);
        DeviceDatabase.renameDevice(a, "Sink", ctx);
        // updateName changes the device name, which is separate from the local name that
        // renameDevice sets.
        DeviceDatabase.updateName(DeviceDatabase.findByMac("AA:01", ctx), "LEDBLE-77", ctx);

        DeviceGroup read = DeviceDatabase.loadGroups(list(a), ctx).get(0);
        // The group's key is unchanged; only its display name changes.
        assertEquals(g.getName(), read.getName());
        assertEquals("Ground floor", read.getDisplayName());
        assertFalse(read.isExpanded());
        DeviceRecord saved = DeviceDatabase.findByMac("AA:01", ctx);
        assertEquals("Sink", saved.getLocalName());
        assertEquals("LEDBLE-77", saved.getDeviceName());
    }

    @Test
    public void theWidgetsLampNamesGiveTheSavedLamps() {
        added("AA:01", "Kitchen", 0x44);
        added("AA:02", "Hall", 0x33);
        // A name with no saved lamp is skipped, so only one of the two is found.
        ArrayList<LedDeviceInfo> found = DeviceDatabase.getDevicesByNames(
                new ArrayList<>(Arrays.asList("LEDBlue-AA:02", "LEDBlue-none")), ctx);
        assertEquals(1, found.size());
        assertEquals("AA:02", found.get(0).getMacAddress());
        assertEquals(0x33, found.get(0).getDeviceType());
        assertEquals(2, found.get(0).getVersion());
    }

    /** A lamp added as the device list adds one. */
    private LedDeviceInfo added(String mac, String name, int type) {
        LedDeviceInfo d = new LedDeviceInfo();
        d.setMacAddress(mac);
        // The device name "LEDBlue-" plus the address is what the widget test looks lamps up by.
        d.setDeviceName("LEDBlue-" + mac);
        d.setLocalName(name);
        d.setDeviceType(type);
        d.setVersion(2);
        DeviceDatabase.saveDevice(d, ctx);
        return d;
    }

    private static ArrayList<LedDeviceInfo> list(LedDeviceInfo... devices) {
        // A mutable ArrayList, the type loadGroups takes.
        return new ArrayList<>(Arrays.asList(devices));
    }
}
