/*
 * Maps the lamps of home-screen widgets to rows of the WidgetConfiguration table, one row per
 * widget and lamp pair with its own uniID key. Both queries go through queryColumn, which runs the
 * SQL and collects one column of every matching row as strings.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.db.BaseDao;

import java.util.ArrayList;

/**
 * Keeps the lamps of each home-screen widget in the WidgetConfiguration table, keyed by uniID;
 * the lamp's id is in macAddress.
 */
public class WidgetDao extends BaseDao<WidgetConfig> {

    public WidgetDao(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(WidgetConfig config) {
        ContentValues values = new ContentValues();
        // The lamp's id goes into the column named macAddress, which both queries read or match.
        values.put("uniID", config.uuid);
        values.put("widgetID", config.widgetId);
        values.put("macAddress", config.deviceId);
        return values;
    }

    @Override
    protected String getTableName() {
        return "WidgetConfiguration";
    }

    @Override
    protected String getKeyColumn() {
        return "uniID";
    }

    @Override
    protected String getKeyValue(WidgetConfig config) {
        return config.uuid;
    }

    /** The lamp ids saved for the widget. */
    public ArrayList<String> queryByWidgetId(int widgetId) {
        // The widgetId is bound as its decimal text; a widget with no rows gives an empty list,
        // and a lamp saved twice appears twice.
        return queryColumn("macAddress", "SELECT * FROM WidgetConfiguration WHERE widgetID=?", new String[]{String.valueOf(widgetId)});
    }

    /** The row ids that pair the widget with that lamp. */
    public ArrayList<String> queryUuids(int widgetId, String deviceId) {
        return queryColumn("uniID", "SELECT * FROM WidgetConfiguration WHERE widgetID=? AND macAddress=?", new String[]{String.valueOf(widgetId), deviceId});
    }

    /**
     * Opens, reads and closes the database on each call, so the returned list does not depend on
     * an open cursor.
     */
    private ArrayList<String> queryColumn(String column, String sql, String[] args) {
        ArrayList<String> values = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            values.add(getString(column, cursor));
        }
        cursor.close();
        db.close();
        return values;
    }
}
