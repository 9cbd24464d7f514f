/*
 * Maps the timers of RF timer-client lamps to rows of the CDTimer table; BaseDao writes rows from
 * toContentValues and finds them by the uniID key. Each row also carries the lamp's id in
 * deviceUniID, and loadByDevice reads back only the rows of one lamp, so one table holds the
 * timers of every lamp.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.db.BaseDao;

import java.util.ArrayList;

/**
 * Keeps the timers of RF timer-client lamps in the CDTimer table, keyed by uniID.
 */
public class TimerStore extends BaseDao<CDTimer> {

    public TimerStore(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(CDTimer timer) {
        ContentValues values = new ContentValues();
        values.put("uniID", timer.uniId);
        values.put("deviceUniID", timer.deviceUniId);
        values.put("hour", timer.hour);
        values.put("minute", timer.minute);
        values.put("year", timer.year);
        values.put("month", timer.month);
        values.put("day", timer.day);
        // The two flags are stored as 1 or 0, and loadByDevice reads them back with getBoolean;
        // the on/off flag goes to the column isTurnNo.
        values.put("isTurnNo", timer.powerOn ? 1 : 0);
        values.put("isEveryDay", timer.everyDay ? 1 : 0);
        return values;
    }

    @Override
    protected String getTableName() {
        return "CDTimer";
    }

    @Override
    protected String getKeyColumn() {
        return "uniID";
    }

    @Override
    protected String getKeyValue(CDTimer timer) {
        return timer.uniId;
    }

    /** The lamp's timers; an empty list when it has none. */
    public ArrayList<CDTimer> loadByDevice(String deviceUniId) {
        ArrayList<CDTimer> timers = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // The lamp id is bound as a selection argument rather than joined into the SQL text.
        Cursor cursor = db.rawQuery("SELECT * FROM CDTimer WHERE deviceUniID=?", new String[]{deviceUniId});
        while (cursor.moveToNext()) {
            CDTimer timer = new CDTimer();
            timer.setUniId(getString("uniID", cursor));
            timer.setDeviceUniId(getString("deviceUniID", cursor));
            timer.hour = getInt("hour", cursor);
            timer.minute = getInt("minute", cursor);
            timer.year = getInt("year", cursor);
            timer.month = getInt("month", cursor);
            // The month is read back as it was written; the RF editor sets it to Calendar.MONTH +
            // 1, so it runs 1 to 12.
            timer.day = getInt("day", cursor);
            timer.powerOn = getBoolean("isTurnNo", cursor);
            timer.everyDay = getBoolean("isEveryDay", cursor);
            timers.add(timer);
        }
        cursor.close();
        db.close();
        return timers;
    }
}
