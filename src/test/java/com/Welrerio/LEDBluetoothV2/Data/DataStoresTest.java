/*
 * Runs the app's SQLite-backed stores against the Robolectric application context, each test going
 * through save, read back, change and delete. A custom mode is saved in two parts, the mode by
 * ModeStorage and its colours by ModeSaver, and EffectDataLoader reads them back together. Timers
 * are saved as a whole set per lamp address, and also travel as Parcels. Timer detail rows, scenes
 * and their lamps, widget lamp lists and FM station names each have their own store. The size
 * checks assume each test starts with empty tables.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Each store on its table of the real SQLite database: save, read back, update, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataStoresTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void customModeIsSavedEditedAndDeletedWithItsColours() {
        // as CustomEditModeActivity saves a new mode
        CustomModeData mode = EffectDataLoader.createMode("Party");
        mode.setSpeed(40);
        mode.setModeType(EffectDataLoader.MODE_STROBE);
        // The mode and its colours go to separate stores, so both saves come before the read.
        new ModeStorage(ctx).save(mode);
        new ModeSaver(ctx).save(mode.getColors());

        CustomModeData read = EffectDataLoader.loadMode(ctx, mode.getId());
        assertEquals("Party", read.getName());
        assertEquals(40, read.getSpeed());
        assertEquals(EffectDataLoader.MODE_STROBE, read.getModeType());
        // The mode read back has four colours, the fourth blue.
        assertEquals(4, read.getColors().size());
        assertEquals(Color.BLUE, read.getColor(3).getColor());
        // A colour index past those stored gives null.
        assertNull(read.getColor(5));

        read.setName("Calm");
        read.getColor(1).setColor(Color.CYAN);
        // A fifth colour is created for the mode's id and appended before saving.
        read.getColors().add(EffectDataLoader.createColor(Color.MAGENTA, 5, read.getId()));
        new ModeStorage(ctx).save(read);
        new ModeSaver(ctx).save(read.getColors());
        // Saving again under the same id updates the mode instead of adding one, so a single mode
        // is listed.
        ArrayList<CustomModeData> all = EffectDataLoader.loadCustomModes(ctx);
        assertEquals(1, all.size());
        assertEquals("Calm", all.get(0).getName());
        assertEquals(Color.CYAN, all.get(0).getColor(1).getColor());
        assertEquals(5, all.get(0).getColors().size());

        // Deleting the mode also empties its colours in ModeSaver's table.
        EffectDataLoader.deleteCustomMode(ctx, mode.getId());
        assertNull(EffectDataLoader.loadMode(ctx, mode.getId()));
        assertTrue(new ModeSaver(ctx).loadColors(mode.getId()).isEmpty());
    }

    @Test
    public void savingTimersReplacesTheLampsSetAndTheyTravelAsParcels() {
        CDTimer daily = timer(7, 30, 0, 0, 0, true, true);
        CDTimer once = timer(22, 5, 2001, 2, 3, false, false);
        // Timers are saved per lamp address, so AA:02's set is kept apart from AA:01's.
        EffectDataLoader.saveTimers(new ArrayList<>(Arrays.asList(daily, once)), "AA:01", ctx);
        EffectDataLoader.saveTimers(new ArrayList<>(Arrays.asList(timer(1, 2, 0, 0, 0, true, false))), "AA:02", ctx);

        ArrayList<CDTimer> read = EffectDataLoader.loadTimers("AA:01", ctx);
        assertEquals(2, read.size());
        // The loaded order is not relied on, so the 22:05 timer is picked out by its hour.
        CDTimer r = read.get(0).getHour() == 22 ? read.get(0) : read.get(1);
        assertEquals(5, r.getMinute());
        assertEquals(2001, r.getYear());
        assertEquals(2, r.getMonth());
        assertEquals(3, r.getDay());
        assertFalse(r.isPowerOn());
        assertFalse(r.isEveryDay());

        // the RF list saves the list left after a delete
        EffectDataLoader.saveTimers(new ArrayList<>(Arrays.asList(daily)), "AA:01", ctx);
        // Saving the shorter set replaced AA:01's two timers with one and left AA:02's timer
        // alone.
        read = EffectDataLoader.loadTimers("AA:01", ctx);
        assertEquals(1, read.size());
        assertTrue(read.get(0).isPowerOn());
        assertEquals(1, EffectDataLoader.loadTimers("AA:02", ctx).size());

        // A round trip through a Parcel checks that CDTimer.CREATOR keeps the id, the minute and
        // the every-day flag.
        Parcel p = Parcel.obtain();
        p.writeTypedList(read);
        // The read position must be rewound to 0 after writing before the list can be read back.
        p.setDataPosition(0);
        CDTimer back = p.createTypedArrayList(CDTimer.CREATOR).get(0);
        assertEquals(read.get(0).getUniId(), back.getUniId());
        assertEquals(30, back.getMinute());
        assertTrue(back.isEveryDay());
    }

    @Test
    public void aTimerIsActiveWhenEveryDayOrStillToCome() {
        // Tomorrow's date, so the one-off timer is still to come whenever the test runs.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);
        // A past date still counts when the timer repeats every day; the same 2001 timer without
        // repeat is inactive.
        assertTrue(timer(0, 0, 2001, 1, 1, true, true).isActive());
        assertFalse(timer(0, 0, 2001, 1, 1, true, false).isActive());
        // Calendar months run from 0 and the timer's from 1, hence the +1.
        assertTrue(timer(0, 0, next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1,
                next.get(Calendar.DAY_OF_MONTH), true, false).isActive());
    }

    @Test
    public void timerDetailRowsAreKeptPerLamp() {
        TimerDetailDao dao = new TimerDetailDao(ctx);
        TimerDetailItem item = new TimerDetailItem();
        item.hour = 6;
        item.value1 = (byte) 200;
        item.name = "AA:01";
        dao.saveAll(new ArrayList<>(Arrays.asList(item)));
        item.hour = 8;
        // Saving the same item again replaces its row, so one row with hour 8 remains.
        dao.save(item);
        ArrayList<TimerDetailItem> read = dao.getItemsByDeviceId("AA:01");
        assertEquals(1, read.size());
        assertEquals(8, read.get(0).hour);
        // value1 is a byte, so 200 is stored and compared as (byte) 200.
        assertEquals((byte) 200, read.get(0).value1);
        read.get(0).hour = 9;   // a loaded timer, edited and saved back, keeps its row
        // The loaded row is saved back and still gives a single row, now with hour 9.
        dao.save(read.get(0));
        read = dao.getItemsByDeviceId("AA:01");
        assertEquals(1, read.size());
        assertEquals(9, read.get(0).hour);

        // The row key is the timer's uuid followed by the lamp address.
        dao.deleteById(read.get(0).uuid + "AA:01");   // the key the timer list deletes by
        assertTrue(dao.getItemsByDeviceId("AA:01").isEmpty());
        dao.save(item);
        // Deleting by lamp address clears every row saved for that lamp.
        dao.deleteByDeviceId("AA:01");
        assertTrue(dao.getItemsByDeviceId("AA:01").isEmpty());
    }

    @Test
    public void sceneAndItsLampsAreSavedRenamedAndDeleted() {
        SceneStore scenes = new SceneStore(ctx);
        SceneItem scene = new SceneItem();
        scene.setUniId("s1");
        scene.setName("Dusk");
        scene.setColor(Color.YELLOW);
        scene.setDate(new Date(1000));
        scenes.save(scene);
        scene.setName("Night");
        // A second save with the same uniId renames the scene instead of adding a second one.
        scenes.save(scene);
        SceneItem read = scenes.getAll().get(0);
        assertEquals(1, scenes.getAll().size());
        assertEquals("Night", read.getName());
        assertEquals(Color.YELLOW, read.getColor());
        assertEquals(1000, read.getDate().getTime());
        // The image path reads back as the uniId, though none was set.
        assertEquals("s1", read.getImagePath());

        LampBeanStore lamps = new LampBeanStore(ctx);
        SceneLampBean lamp = new SceneLampBean();
        lamp.setId("l1");
        lamp.setSceneUniId("s1");
        lamp.setDeviceUniId("AA:01");
        lamp.setType(2);
        lamp.setBrightness(90);
        lamp.setX(12.5f);
        lamp.setEnabled(true);
        lamps.save(lamp);
        lamp.setBrightness(120);
        // A second save of the same lamp updates its brightness in place.
        lamps.save(lamp);
        // Lamps are looked up by scene id and device id together, and a pair that is not stored
        // gives null.
        SceneLampBean found = lamps.findDetails("s1", "AA:01");
        assertEquals(2, found.getType());
        assertEquals(120, found.getBrightness());
        assertEquals(12.5f, found.getX(), 0);
        assertTrue(found.isEnable());
        assertNull(lamps.findDetails("s1", "AA:02"));

        // Scenes and their lamps live in separate stores, so each is cleared by the scene id.
        scenes.delete("s1");
        lamps.deleteBySceneId("s1");
        assertTrue(scenes.getAll().isEmpty());
        assertNull(lamps.findDetails("s1", "AA:01"));
    }

    @Test
    public void widgetKeepsEachLampOnceUntilRemoved() {
        WidgetConfigUtils.saveWidgetDevices(7, Arrays.asList("LEDBlue-1", "LEDBlue-2"), ctx);
        // The second save for widget 7 adds nothing already there: LEDBlue-2 is kept once and
        // LEDBlue-1 stays.
        WidgetConfigUtils.saveWidgetDevices(7, Arrays.asList("LEDBlue-2"), ctx);
        WidgetConfigUtils.saveWidgetDevices(8, Arrays.asList("LEDBlue-3"), ctx);
        ArrayList<String> saved = WidgetConfigUtils.getWidgetDevices(7, ctx);
        assertEquals(2, saved.size());
        assertTrue(saved.containsAll(Arrays.asList("LEDBlue-1", "LEDBlue-2")));

        // Removing widget 7's lamps leaves widget 8's lamp in place.
        WidgetConfigUtils.removeWidgetDevices(7, ctx);
        assertTrue(WidgetConfigUtils.getWidgetDevices(7, ctx).isEmpty());
        assertEquals(1, WidgetConfigUtils.getWidgetDevices(8, ctx).size());
    }

    @Test
    public void fmStationNamesOutliveARescan() {
        ChannelRepository.saveChannels(new int[]{101700, 88100}, ctx);
        // A station is saved by its integer id and named separately.
        ChannelRepository.renameChannel(88100, "Jazz", ctx);
        List<MenuItem> stations = ChannelRepository.loadChannels(ctx);
        assertEquals(2, stations.size());

        // a scan starts by clearing the stations and saves what it finds
        ChannelRepository.clearChannels(ctx);
        // After clearing, no station is listed, but the earlier name is not lost.
        assertTrue(ChannelRepository.loadChannels(ctx).isEmpty());
        ChannelRepository.saveChannels(new int[]{88100}, ctx);
        // Loading by the ids found brings back the stored name Jazz for 88100.
        stations = ChannelRepository.loadChannels(new int[]{88100}, ctx);
        assertEquals(88100, stations.get(0).id);
        assertEquals("Jazz", stations.get(0).name);
        assertEquals(1, ChannelRepository.loadChannels(ctx).size());
    }

    /**
     * Builds a timer from its fields; the month counts from 1, as the active test shows.
     */
    private static CDTimer timer(int hour, int minute, int year, int month, int day, boolean on, boolean everyDay) {
        CDTimer t = new CDTimer();
        t.setHour(hour);
        t.setMinute(minute);
        t.setYear(year);
        t.setMonth(month);
        t.setDay(day);
        t.setPowerOn(on);
        t.setEveryDay(everyDay);
        return t;
    }
}
