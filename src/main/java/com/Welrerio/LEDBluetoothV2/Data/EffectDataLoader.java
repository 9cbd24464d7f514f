/*
 * Supplies effect-mode data as MenuItem id and label pairs, in a standard list, an English list, a
 * legacy list and two Xmas lists, each rebuilt fresh on every call. The find methods rebuild one
 * of these lists and scan it for an id, so the label an id gets depends on which list is searched.
 * Custom modes come from ModeStorage and their colors from ModeSaver, which are joined on the
 * mode's id when modes are loaded and deleted together by that id. Per-device timers go through
 * TimerStore, and getRingtones builds a list from a mute entry plus the RING_NAME constants.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.Context;
import android.graphics.Color;

import com.Welrerio.LEDBluetoothV2.CallsRemindedActivity;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;
import java.util.UUID;

public class EffectDataLoader {
    public static int MODE_STATIC = 1;
    public static int MODE_DYNAMIC = 2;
    public static int MODE_MUSIC = 3;
    public static int MODE_DEFAULT = 0;
    // The transitions of a custom mode, as the editor saves them, the list labels them and
    // LedCommandCodec sends them; a mode with none plays gradual.
    public static int MODE_GRADUAL = MODE_DEFAULT;
    /**
     * MODE_JUMP shares 3 with MODE_MUSIC, and MODE_STROBE shares 1 with MODE_STATIC, so a stored
     * type number alone can't tell a transition from the mode kind with the same value. The value
     * is copied once at class initialization, not linked to the other field.
     */
    public static int MODE_JUMP = MODE_MUSIC;
    public static int MODE_STROBE = MODE_STATIC;

    /**
     * Returns null when no mode is stored under id. Otherwise the colors, which are stored under
     * the mode's id, are loaded and attached.
     */
    public static CustomModeData loadMode(Context context,String id){

        ModeStorage storage = new ModeStorage(context);

        ModeSaver saver = new ModeSaver(context);

        CustomModeData mode = storage.getMode(id);
        if(mode == null)
            return null;

        ArrayList<ModeColor> colors = saver.loadColors(mode.getId());
        mode.setColors(colors);
        return mode;
    }

    /**
     * Builds an unsaved mode named name with a new random id, brightness 50, type MODE_DEFAULT and
     * four colors. The id is set before the colors are built because each color copies data.id as
     * its mode id.
     */
    public static CustomModeData createMode(String name){
        CustomModeData data = new CustomModeData();
        data.setId(UUID.randomUUID().toString());

        data.setBrightness(50);

        data.setType(MODE_DEFAULT);
        data.setName(name);
        //默认4种颜色
        ArrayList<ModeColor> defaultColors = new ArrayList<>();
        // Positions run 1 to 4 in the order red, green, blue, white, and each color gets its own
        // random id from createColor.
        defaultColors.add(createColor(Color.RED,1,data.id));
        defaultColors.add(createColor(Color.GREEN,2,data.id));
        defaultColors.add(createColor(Color.BLUE,3,data.id));
        defaultColors.add(createColor(Color.WHITE,4,data.id));
        data.setColors(defaultColors);
        return data;
    }

    /**
     * Builds one unsaved color with a fresh random UUID as its own id, the given color int, the
     * position exactly as passed (createMode passes 1 to 4) and the owning mode's id, which is the
     * key ModeSaver later loads and deletes colors by.
     */
    public static ModeColor createColor(int color,int index,String modeId){
        ModeColor modeColor = new ModeColor();
        modeColor.setId(UUID.randomUUID().toString());
        modeColor.setColor(color);
        modeColor.setPosition(index);
        modeColor.setModeId(modeId);
        return modeColor;
    }

    /**
     * Rebuilds the standard list on every call, which means twenty string lookups, and returns the
     * first item whose id equals modeId, or null if none does. For example, 0x2a (42) gives the
     * item labelled java_Mode_06, while a legacy id such as 0x10 gives null.
     */
    public static MenuItem findModeById(int modeId, Context context)
    {
        //modes Init
        ArrayList<MenuItem> modes = getStandardModes(context);

        for (MenuItem m : modes)
        {
            if (m.id == modeId)
            {
                return m;
            }
        }
        return null;
    }

    /**
     * Twenty built-in effects with consecutive ids 0x25 to 0x38, labelled from string resources in
     * the same order, so 0x25 is java_Mode_01 and 0x38 is java_Mode_20. Every id here is below
     * 0x80, so the byte cast keeps it positive, and 0x38 stays 56 when it is compared with an int.
     */
    public static ArrayList<MenuItem> getStandardModes(Context context)
    {

        ArrayList<MenuItem> l = new ArrayList<>();
        l.add(new MenuItem((byte) 0x25, context.getString(R.string.java_Mode_01)));
        l.add(new MenuItem((byte) 0x26, context.getString(R.string.java_Mode_02)));
        l.add(new MenuItem((byte) 0x27, context.getString(R.string.java_Mode_03)));
        l.add(new MenuItem((byte) 0x28, context.getString(R.string.java_Mode_04)));
        l.add(new MenuItem((byte) 0x29, context.getString(R.string.java_Mode_05)));
        l.add(new MenuItem((byte) 0x2a, context.getString(R.string.java_Mode_06)));
        l.add(new MenuItem((byte) 0x2b, context.getString(R.string.java_Mode_07)));
        l.add(new MenuItem((byte) 0x2c, context.getString(R.string.java_Mode_08)));
        l.add(new MenuItem((byte) 0x2d, context.getString(R.string.java_Mode_09)));
        l.add(new MenuItem((byte) 0x2e, context.getString(R.string.java_Mode_10)));
        l.add(new MenuItem((byte) 0x2f, context.getString(R.string.java_Mode_11)));
        l.add(new MenuItem((byte) 0x30, context.getString(R.string.java_Mode_12)));
        l.add(new MenuItem((byte) 0x31, context.getString(R.string.java_Mode_13)));
        l.add(new MenuItem((byte) 0x32, context.getString(R.string.java_Mode_14)));
        l.add(new MenuItem((byte) 0x33, context.getString(R.string.java_Mode_15)));
        l.add(new MenuItem((byte) 0x34, context.getString(R.string.java_Mode_16)));
        l.add(new MenuItem((byte) 0x35, context.getString(R.string.java_Mode_17)));
        l.add(new MenuItem((byte) 0x36, context.getString(R.string.java_Mode_18)));
        l.add(new MenuItem((byte) 0x37, context.getString(R.string.java_Mode_19)));
        l.add(new MenuItem((byte) 0x38, context.getString(R.string.java_Mode_20)));
        return l;
    }

    /**
     * Uses the same twenty ids as getStandardModes but with fixed English labels, so these names
     * don't follow the device's language resources.
     */
    public static ArrayList<MenuItem> getEnglishModes(Context context)
    {

        ArrayList<MenuItem> l = new ArrayList<>();
        l.add(new MenuItem((byte) 0x25, "Combination"));
        l.add(new MenuItem((byte) 0x26, "Red Flash"));
        l.add(new MenuItem((byte) 0x27, "Green Flash"));
        l.add(new MenuItem((byte) 0x28, "Blue Flash"));
        l.add(new MenuItem((byte) 0x29, "Yellow Flash"));
        l.add(new MenuItem((byte) 0x2a, "Cyan Flash"));
        l.add(new MenuItem((byte) 0x2b, "Purple Flash"));
        l.add(new MenuItem((byte) 0x2c, "White Flash"));
        l.add(new MenuItem((byte) 0x2d, "Red-Green Flash Alternately"));
        l.add(new MenuItem((byte) 0x2e, "Red-Blue Flash Alternately"));
        l.add(new MenuItem((byte) 0x2f, "Blue-Green Flash Alternately"));
        l.add(new MenuItem((byte) 0x30, "Seven Colors Flash Alternately"));
        l.add(new MenuItem((byte) 0x31, "Red Strobe"));
        l.add(new MenuItem((byte) 0x32, "Green Strobe"));
        l.add(new MenuItem((byte) 0x33, "Blue Strobe"));
        l.add(new MenuItem((byte) 0x34, "Yellow Strobe"));
        l.add(new MenuItem((byte) 0x35, "Cyan Strobe"));
        l.add(new MenuItem((byte) 0x36, "Purple Strobe"));
        l.add(new MenuItem((byte) 0x37, "White Strobe"));
        l.add(new MenuItem((byte) 0x38, "Seven Colors Strobe Alternately"));
        return l;
    }

    /**
     * Runs the same first-match-or-null scan as findModeById over the English list, so for example
     * 0x31 yields "Red Strobe" whatever the locale.
     */
    public static MenuItem findEnglishModeById(int modeId, Context context)
    {
        //modes Init
        ArrayList<MenuItem> modes = getEnglishModes(context);

        for (MenuItem m : modes)
        {
            if (m.id == modeId)
            {
                return m;
            }
        }
        return null;
    }

    /**
     * Twenty-three ids from 0x08 to 0x1E. The labels reuse the standard resources out of order:
     * 0x08 carries java_Mode_20, 0x13 carries java_Mode_01 and 0x1b carries java_Mode_12, while
     * 0x1C to 0x1E add java_Mode_21 to java_Mode_23, which the standard list lacks. No fixed
     * offset maps a standard id to the legacy id with the same label; for example, Mode_02 is 0x26
     * against 0x09, while Mode_01 is 0x25 against 0x13.
     */
    public static ArrayList<MenuItem> getLegacyModes(Context context) {
        ArrayList<MenuItem> l = new ArrayList<>();
        l.add(new MenuItem((byte) 0x08, context.getString(R.string.java_Mode_20)));
        l.add(new MenuItem((byte) 0x09, context.getString(R.string.java_Mode_02)));
        l.add(new MenuItem((byte) 0x0a, context.getString(R.string.java_Mode_03)));
        l.add(new MenuItem((byte) 0x0b, context.getString(R.string.java_Mode_04)));
        l.add(new MenuItem((byte) 0x0c, context.getString(R.string.java_Mode_05)));
        l.add(new MenuItem((byte) 0x0d, context.getString(R.string.java_Mode_06)));
        l.add(new MenuItem((byte) 0x0e, context.getString(R.string.java_Mode_07)));
        l.add(new MenuItem((byte) 0x0f, context.getString(R.string.java_Mode_08)));
        l.add(new MenuItem((byte) 0x10, context.getString(R.string.java_Mode_09)));
        l.add(new MenuItem((byte) 0x11, context.getString(R.string.java_Mode_10)));
        l.add(new MenuItem((byte) 0x12, context.getString(R.string.java_Mode_11)));

        l.add(new MenuItem((byte) 0x13, context.getString(R.string.java_Mode_01)));
        l.add(new MenuItem((byte) 0x14, context.getString(R.string.java_Mode_13)));
        l.add(new MenuItem((byte) 0x15, context.getString(R.string.java_Mode_14)));
        l.add(new MenuItem((byte) 0x16, context.getString(R.string.java_Mode_15)));
        l.add(new MenuItem((byte) 0x17, context.getString(R.string.java_Mode_16)));
        l.add(new MenuItem((byte) 0x18, context.getString(R.string.java_Mode_17)));
        l.add(new MenuItem((byte) 0x19, context.getString(R.string.java_Mode_18)));
        l.add(new MenuItem((byte) 0x1a, context.getString(R.string.java_Mode_19)));
        l.add(new MenuItem((byte) 0x1b, context.getString(R.string.java_Mode_12)));

        l.add(new MenuItem((byte) 0x1C, context.getString(R.string.java_Mode_21)));
        l.add(new MenuItem((byte) 0x1D, context.getString(R.string.java_Mode_22)));
        l.add(new MenuItem((byte) 0x1E, context.getString(R.string.java_Mode_23)));
        return l;
    }

    /**
     * Same lookup as findModeById over the legacy list, which lamps of type 0xE3 use.
     */
    public static MenuItem getMenuItemForDevice(int modeId, Context context)
    {
        // Standard-range ids, 0x25 and above, never match here and return null.
        for (MenuItem m : getLegacyModes(context))
        {
            if (m.id == modeId)
            {
                return m;
            }
        }
        return null;
    }

    /**
     * Sixteen modes with ids 0x25 to 0x34, the same numbers as the first sixteen standard ids but
     * with their own labels. findModeById on one of these ids returns the standard label instead.
     */
    public static ArrayList<MenuItem> getXmasModes(Context context) {
        ArrayList<MenuItem> l = new ArrayList<MenuItem>();
        l.add(new MenuItem((byte) 0x25, context.getString(R.string.Xmas_light_mode1)));
        l.add(new MenuItem((byte) 0x26, context.getString(R.string.Xmas_light_mode2)));
        l.add(new MenuItem((byte) 0x27, context.getString(R.string.Xmas_light_mode3)));
        l.add(new MenuItem((byte) 0x28, context.getString(R.string.Xmas_light_mode4)));
        l.add(new MenuItem((byte) 0x29, context.getString(R.string.Xmas_light_mode5)));
        l.add(new MenuItem((byte) 0x2a, context.getString(R.string.Xmas_light_mode6)));
        l.add(new MenuItem((byte) 0x2b, context.getString(R.string.Xmas_light_mode7)));
        l.add(new MenuItem((byte) 0x2c, context.getString(R.string.Xmas_light_mode8)));
        l.add(new MenuItem((byte) 0x2d, context.getString(R.string.Xmas_light_mode9)));
        l.add(new MenuItem((byte) 0x2e, context.getString(R.string.Xmas_light_mode10)));
        l.add(new MenuItem((byte) 0x2f, context.getString(R.string.Xmas_light_mode11)));
        l.add(new MenuItem((byte) 0x30, context.getString(R.string.Xmas_light_mode12)));
        l.add(new MenuItem((byte) 0x31, context.getString(R.string.Xmas_light_mode13)));
        l.add(new MenuItem((byte) 0x32, context.getString(R.string.Xmas_light_mode14)));
        l.add(new MenuItem((byte) 0x33, context.getString(R.string.Xmas_light_mode15)));
        l.add(new MenuItem((byte) 0x34, context.getString(R.string.Xmas_light_mode16)));
        return l;
    }

    /**
     * Eighteen modes with ids 0x25 to 0x36, which are the Xmas ids plus 0x35 and 0x36. None of the
     * lookup methods here searches this list or the Xmas list.
     */
    public static ArrayList<MenuItem> getXmasPlusModes(Context context) {
        ArrayList<MenuItem> l = new ArrayList<MenuItem>();
        l.add(new MenuItem((byte) 0x25, context.getString(R.string.Xmas_plus_light_mode1)));
        l.add(new MenuItem((byte) 0x26, context.getString(R.string.Xmas_plus_light_mode2)));
        l.add(new MenuItem((byte) 0x27, context.getString(R.string.Xmas_plus_light_mode3)));
        l.add(new MenuItem((byte) 0x28, context.getString(R.string.Xmas_plus_light_mode4)));
        l.add(new MenuItem((byte) 0x29, context.getString(R.string.Xmas_plus_light_mode5)));
        l.add(new MenuItem((byte) 0x2a, context.getString(R.string.Xmas_plus_light_mode6)));
        l.add(new MenuItem((byte) 0x2b, context.getString(R.string.Xmas_plus_light_mode7)));
        l.add(new MenuItem((byte) 0x2c, context.getString(R.string.Xmas_plus_light_mode8)));
        l.add(new MenuItem((byte) 0x2d, context.getString(R.string.Xmas_plus_light_mode9)));
        l.add(new MenuItem((byte) 0x2e, context.getString(R.string.Xmas_plus_light_mode10)));
        l.add(new MenuItem((byte) 0x2f, context.getString(R.string.Xmas_plus_light_mode11)));
        l.add(new MenuItem((byte) 0x30, context.getString(R.string.Xmas_plus_light_mode12)));
        l.add(new MenuItem((byte) 0x31, context.getString(R.string.Xmas_plus_light_mode13)));
        l.add(new MenuItem((byte) 0x32, context.getString(R.string.Xmas_plus_light_mode14)));
        l.add(new MenuItem((byte) 0x33, context.getString(R.string.Xmas_plus_light_mode15)));
        l.add(new MenuItem((byte) 0x34, context.getString(R.string.Xmas_plus_light_mode16)));
        l.add(new MenuItem((byte) 0x35, context.getString(R.string.Xmas_plus_light_mode17)));
        l.add(new MenuItem((byte) 0x36, context.getString(R.string.Xmas_plus_light_mode18)));
        return l;
    }

    /**
     * Runs one color query per stored mode after the mode query.
     */
    public static ArrayList<CustomModeData> loadCustomModes(Context context){
        ModeStorage storage = new ModeStorage(context);
        ModeSaver saver = new ModeSaver(context);
        ArrayList<CustomModeData> datas = storage.getAllModes();

        // Each mode object returned by getAllModes gets its colors set in place, and an empty
        // result returns an empty list without running any color query.
        for (CustomModeData d:datas) {
            ArrayList<ModeColor> colors = saver.loadColors(d.getId());
            d.setColors(colors);
        }

        return datas;
    }

    /**
     * Hands the device id straight to TimerStore.loadByDevice and returns its list unchanged.
     */
    public static ArrayList<CDTimer> loadTimers(String uniID, Context context) {

        TimerStore timerStore = new TimerStore(context);
        return timerStore.loadByDevice(uniID);
    }

    /**
     * Replaces the device's stored timers with this list. Each timer object is changed in place:
     * it is stamped with uniID and given a fresh random uniId, so any id it had before is not
     * kept. Rows matching deviceUniID are removed first, because swapping the two store calls
     * would remove the rows just saved. An empty list leaves the device with no stored timers.
     */
    public static void saveTimers(ArrayList<CDTimer> timers, String uniID, Context context) {

        for (CDTimer timer : timers)
        {
            timer.setDeviceUniId(uniID);
            timer.setUniId(UUID.randomUUID().toString());
        }
        TimerStore store = new TimerStore(context);
        store.deleteWhere("deviceUniID",uniID);
        store.saveAll(timers);
    }

    /**
     * A mode's colors are stored under the mode's id, so both are deleted with the same id.
     */
    public static void deleteCustomMode(Context context,String id){
        ModeStorage storage = new ModeStorage(context);
        ModeSaver saver = new ModeSaver(context);
        storage.deleteMode(id);
        saver.deleteColors(id);
    }

    public  static ArrayList<MenuItem> getRingtones(Context context)
    {
        ArrayList<MenuItem> r = new ArrayList<>();
        // Mute always comes first with id 0, and the RING_NAME constants follow in their
        // declaration order, each with its own id and displayName.
        r.add(new MenuItem(0, context.getString(R.string.sound_mute)));
        for (CallsRemindedActivity.RING_NAME name : CallsRemindedActivity.RING_NAME.values())
        {
            r.add(new MenuItem(name.id, name.displayName));
        }
        return r;
    }
}
