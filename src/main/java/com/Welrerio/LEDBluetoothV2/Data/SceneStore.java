/*
 * Maps scenes to rows of the SceneItemInfo table for the BaseDao methods, which find rows through
 * getTableName, getKeyColumn and getKeyValue and write the values toContentValues builds. getAll
 * reads every row back into SceneItem objects, and delete removes one row by its uniID.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.db.BaseDao;

import java.util.ArrayList;

/**
 * Keeps scenes in the SceneItemInfo table, keyed by uniID. The per-lamp settings of a scene are in
 * LampBeanStore.
 */
public class SceneStore extends BaseDao<SceneItem> {

    public SceneStore(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(SceneItem scene) {
        ContentValues values = new ContentValues();
        values.put("uniID", scene.getUniId());
        values.put("sceneName", scene.getName());
        // The date is stored as the number its getTime() returns, under the column name
        // craeteDate, which getAll reads back with getDate.
        values.put("craeteDate", scene.getDate().getTime());
        values.put("defaultColor", scene.getColor());
        return values;
    }

    @Override
    protected String getTableName() {
        return "SceneItemInfo";
    }

    @Override
    protected String getKeyColumn() {
        return "uniID";
    }

    @Override
    protected String getKeyValue(SceneItem scene) {
        return scene.getUniId();
    }

    public ArrayList<SceneItem> getAll() {
        ArrayList<SceneItem> scenes = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // There is no WHERE or ORDER BY, so every scene comes back, in the order SQLite returns
        // the rows.
        Cursor cursor = db.rawQuery("SELECT * FROM SceneItemInfo", null);
        while (cursor.moveToNext()) {
            SceneItem scene = new SceneItem();
            scene.setUniId(getString("uniID", cursor));
            scene.setName(getString("sceneName", cursor));
            scene.setDate(getDate("craeteDate", cursor));
            scene.setColor(getInt("defaultColor", cursor));
            scenes.add(scene);
        }
        // The cursor is closed before the database it reads from.
        cursor.close();
        db.close();
        return scenes;
    }

    public void delete(String uniId) {
        deleteById(uniId);
    }
}
