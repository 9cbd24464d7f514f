/*
 * Checks the effect lists that EffectDataLoader builds, and its lookups by id, under Robolectric
 * with a plain Application so that string resources resolve. The standard list is matched entry by
 * entry against the English list, and the legacy, Xmas and ringtone lists are checked for size and
 * id range. Lookups return null for an id outside their own list.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.Welrerio.LEDBluetoothV2.CallsRemindedActivity;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** The fixed effect lists and their lookups by id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EffectDataLoaderTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void standardEffectsShowTheEnglishNamesOfTheirIds() {
        ArrayList<MenuItem> standard = EffectDataLoader.getStandardModes(ctx);
        ArrayList<MenuItem> english = EffectDataLoader.getEnglishModes(ctx);
        assertEquals(20, standard.size());
        for (int i = 0; i < 20; i++) {
            // The 20 ids run consecutively from 0x25 to 0x25 + 19 = 0x38, so 0x39, looked up
            // below, lies one past the end.
            assertEquals(0x25 + i, standard.get(i).id);
            assertEquals(english.get(i).id, standard.get(i).id);
            assertEquals(english.get(i).name, standard.get(i).name);
        }
        // 0x30 is entry 11 (0x30 - 0x25) of the standard list.
        assertEquals("Seven Colors Flash Alternately", EffectDataLoader.findModeById(0x30, ctx).name);
        assertEquals("Red Strobe", EffectDataLoader.findEnglishModeById(0x31, ctx).name);
        assertNull(EffectDataLoader.findModeById(0x39, ctx));
    }

    @Test
    public void legacyEffectsKeepTheirOwnLabels() {
        ArrayList<MenuItem> legacy = EffectDataLoader.getLegacyModes(ctx);
        // The 23 entries begin at 0x08 and end at 0x1E, which is 22 past the first id.
        assertEquals(23, legacy.size());
        assertEquals(0x08, legacy.get(0).id);
        assertEquals(0x1E, legacy.get(22).id);
        assertEquals("Combination", EffectDataLoader.getMenuItemForDevice(0x13, ctx).name);
        assertEquals("Seven Colors Strobe Alternately", EffectDataLoader.getMenuItemForDevice(0x08, ctx).name);
        // 0x25 opens the standard range, so a null here shows that this lookup searches only the
        // legacy list.
        assertNull(EffectDataLoader.getMenuItemForDevice(0x25, ctx));
    }

    @Test
    public void xmasListsRunFrom0x25() {
        ArrayList<MenuItem> xmas = EffectDataLoader.getXmasModes(ctx);
        ArrayList<MenuItem> plus = EffectDataLoader.getXmasPlusModes(ctx);
        assertEquals(16, xmas.size());
        assertEquals(18, plus.size());
        // Each Xmas list starts at 0x25, so 16 entries end at 0x25 + 15 = 0x34 and 18 end at 0x25
        // + 17 = 0x36.
        assertEquals(0x34, xmas.get(15).id);
        assertEquals(0x36, plus.get(17).id);
    }

    @Test
    public void ringtoneListIsIndexedByRingId() {
        ArrayList<MenuItem> rings = EffectDataLoader.getRingtones(ctx);
        // One more entry than RING_NAME has values, because position 0 holds "Mute" ahead of the
        // ring names.
        assertEquals(CallsRemindedActivity.RING_NAME.values().length + 1, rings.size());
        assertEquals("Mute", rings.get(0).name);
        for (int i = 0; i < rings.size(); i++) {
            assertEquals(i, rings.get(i).id);
        }
    }
}
