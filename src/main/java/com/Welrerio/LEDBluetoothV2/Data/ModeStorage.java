/*
 * Stores and reads the name, speed and transition type of custom modes through BaseDao, which
 * takes the table, key column and row values from the overrides. getMode and getAllModes both go
 * through the private query, which turns each row into a new CustomModeData. Colours are not
 * loaded here, so a mode read back has an empty colour list until the caller fills it from
 * ModeSaver.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.db.BaseDao;

import java.util.ArrayList;

/**
 * Keeps custom modes in the CustomMode table, keyed by uniID. Their colours are in ModeSaver.
 */
public class ModeStorage extends BaseDao<CustomModeData> {

    public ModeStorage(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(CustomModeData mode) {
        // Only these four columns make up the row; the mode's brightness and colours are not
        // written here.
        ContentValues values = new ContentValues();
        values.put("uniID", mode.getId());
        values.put("itemName", mode.getName());
        values.put("speed", mode.getSpeed());
        values.put("runModeType", mode.getModeType());
        return values;
    }

    @Override
    protected String getTableName() {
        return "CustomMode";
    }

    @Override
    protected String getKeyColumn() {
        return "uniID";
    }

    @Override
    protected String getKeyValue(CustomModeData mode) {
        return mode.getId();
    }

    /** Returns null when no mode has that id. */
    public CustomModeData getMode(String id) {
        ArrayList<CustomModeData> modes = query("SELECT * FROM CustomMode WHERE uniID=?", new String[]{id});
        // When several rows match, only the first is returned.
        return modes.isEmpty() ? null : modes.get(0);
    }

    /** Every mode, in the order they were first saved. */
    public ArrayList<CustomModeData> getAllModes() {
        return query("SELECT * FROM CustomMode", null);
    }

    /**
     * Nothing in this class calls ModeSaver, so a caller removing a mode must clear its colours
     * with ModeSaver.deleteColors as a separate step.
     */
    public void deleteMode(String id) {
        deleteById(id);
    }

    private ArrayList<CustomModeData> query(String sql, String[] args) {
        ArrayList<CustomModeData> modes = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            CustomModeData mode = new CustomModeData();
            mode.setId(getString("uniID", cursor));
            mode.setName(getString("itemName", cursor));
            mode.setSpeed(getInt("speed", cursor));
            mode.setModeType(getInt("runModeType", cursor));
            modes.add(mode);
        }
        cursor.close();
        db.close();
        return modes;
    }
}
