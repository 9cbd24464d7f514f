/*
 * Reads and writes the colours of custom modes through the BaseDao base class, which takes the
 * table, key column and row values from the overrides below. loadColors is a raw query that builds
 * a fresh ModeColor from each row. save and deleteColors hand their work to the base class.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.db.BaseDao;

import java.util.ArrayList;

/**
 * Keeps the colours of custom modes in the ModeColorItem table, keyed by uniID; masterUniID is
 * the mode's id and itemNo the colour's position.
 */
public class ModeSaver extends BaseDao<ModeColor> {

    public ModeSaver(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(ModeColor color) {
        // The key column takes the colour's id, the same value getKeyValue returns. masterUniID
        // ties the row to its mode.
        ContentValues values = new ContentValues();
        values.put("uniID", color.id);
        values.put("colorInt", color.color);
        values.put("masterUniID", color.modeId);
        values.put("itemNo", color.position);
        return values;
    }

    @Override
    protected String getTableName() {
        return "ModeColorItem";
    }

    @Override
    protected String getKeyColumn() {
        return "uniID";
    }

    @Override
    protected String getKeyValue(ModeColor color) {
        return color.id;
    }

    public void save(ArrayList<ModeColor> colors) {
        saveAll(colors);
    }

    /** The mode's colours by position; an empty list when it has none. */
    public ArrayList<ModeColor> loadColors(String modeId) {
        ArrayList<ModeColor> colors = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // The mode id is bound as a query parameter, not pasted into the SQL text.
        Cursor cursor = db.rawQuery("SELECT * FROM ModeColorItem WHERE masterUniID=? ORDER BY itemNo", new String[]{modeId});
        while (cursor.moveToNext()) {
            ModeColor color = new ModeColor();
            color.setId(getString("uniID", cursor));
            color.setColor(getInt("colorInt", cursor));
            color.setModeId(getString("masterUniID", cursor));
            color.setPosition(getInt("itemNo", cursor));
            colors.add(color);
        }
        // The cursor is closed before the database, and both are closed before returning. This
        // works because the list holds the values copied out of each row, not the cursor.
        cursor.close();
        db.close();
        return colors;
    }

    public void deleteColors(String modeId) {
        deleteWhere("masterUniID", modeId);
    }
}
