package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.db.BaseDao;

import java.util.ArrayList;
import java.util.List;

/**
 * The FM stations of the speaker bulb in the FMFrequency table, keyed by the frequency (kHz). A
 * station the last scan did not find stays with its name but is not enabled, so a name given once
 * comes back when the station is found again. Items carry the frequency as their id.
 */
public class ChannelRepository extends BaseDao<MenuItem> {

    public ChannelRepository(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(MenuItem channel) {
        ContentValues values = new ContentValues();
        values.put("Frequency", channel.id);
        values.put("RadioStationName", channel.name);
        // Every save enables the station. In this class, only clearChannels writes 0.
        values.put("isEnable", 1);
        return values;
    }

    @Override
    protected String getTableName() {
        return "FMFrequency";
    }

    @Override
    protected String getKeyColumn() {
        return "Frequency";
    }

    @Override
    protected String getKeyValue(MenuItem channel) {
        return String.valueOf(channel.id);
    }

    /** Enables the stations, keeping the names they have. */
    public static void saveChannels(int[] frequencies, Context context) {
        ChannelRepository repository = new ChannelRepository(context);
        // Each station is read first so the save writes back its stored name. A station never seen
        // before is stored with a null name.
        for (MenuItem channel : loadChannels(frequencies, context)) {
            repository.save(channel);
        }
    }

    /** One item per frequency, in the order given, with its stored name (null when none). */
    public static List<MenuItem> loadChannels(int[] frequencies, Context context) {
        ChannelRepository repository = new ChannelRepository(context);
        List<MenuItem> channels = new ArrayList<>();
        for (int frequency : frequencies) {
            // One query per frequency. The frequency is the key, so at most one row matches.
            List<MenuItem> stored = repository.query("SELECT * FROM FMFrequency WHERE Frequency=?", new String[]{String.valueOf(frequency)});
            channels.add(stored.isEmpty() ? new MenuItem(frequency, null) : stored.get(0));
        }
        return channels;
    }

    /** The enabled stations. */
    public static List<MenuItem> loadChannels(Context context) {
        return new ChannelRepository(context).query("SELECT * FROM FMFrequency WHERE isEnable=?", new String[]{"1"});
    }

    /** Disables every station. */
    public static void clearChannels(Context context) {
        ChannelRepository repository = new ChannelRepository(context);
        SQLiteDatabase db = repository.helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isEnable", 0);
        // The null where clause updates every row. Names stay, so they come back when a scan finds
        // the station again.
        db.update("FMFrequency", values, null, null);
        db.close();
    }

    public static void renameChannel(int frequency, String name, Context context) {
        // Saving enables the station as well as renaming it.
        new ChannelRepository(context).save(new MenuItem(frequency, name));
    }

    private List<MenuItem> query(String sql, String[] args) {
        List<MenuItem> channels = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            // The frequency becomes the item id, which matches getKeyValue.
            channels.add(new MenuItem(getInt("Frequency", cursor), getString("RadioStationName", cursor)));
        }
        cursor.close();
        db.close();
        return channels;
    }
}
