/*
 * Provides save, upsert and delete over one SQLite table for a row type T; a subclass supplies the
 * table name, key column, key value and column mapping. save and saveAll open a writable database
 * from the helper, run upsert for each item and then close it. upsert counts the rows that have
 * the item's key and then updates or inserts. The cursor helpers read one column of the current
 * row by name.
 */
package com.Welrerio.LEDBluetoothV2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.Common.AppLog;

import java.util.ArrayList;
import java.util.Date;

abstract public class BaseDao<T> {

    /**
     * Created for each DAO instance; every public call opens and closes its own database handle.
     */
    protected LedDatabaseHelper helper;

    public BaseDao(Context ctx) {
        helper = new LedDatabaseHelper(ctx);
    }


    public void save(T item) {
        SQLiteDatabase db = helper.getWritableDatabase();
        upsert(item, db);
        db.close();
    }

    /**
     * The caller passes an open database and is responsible for closing it; the existence check
     * and the write run as separate statements.
     */
    protected void upsert(T item, SQLiteDatabase db) {
        if (exists(item, db)) {
            update(item, db);
        }
        else {
            insert(item, db);
        }
    }

    public void deleteById(String id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(getTableName(), getKeyColumn() + "=?", new String[] { id });
        db.close();
    }

    /**
     * colName must name a column of the table, because it is built into the SQL text; only
     * whereValue is bound as an argument.
     */
    public void deleteWhere(String colName,String whereValue){
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(getTableName(), colName + "=?", new String[]{whereValue});
        db.close();

    }

    /**
     * One handle is reused for all items; an empty list just opens and closes the database.
     */
    public void saveAll(ArrayList<T> items) {
        SQLiteDatabase db = helper.getWritableDatabase();
        for (T item : items) {
            upsert(item, db);
        }

        db.close();
    }

    abstract protected ContentValues toContentValues(T item);

    abstract protected String getTableName();

    abstract protected String getKeyColumn();

    abstract protected String getKeyValue(T item);

    public int getInt(String columnName, Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    public double getDouble(String columnName, Cursor cursor) {
        return cursor.getDouble(cursor.getColumnIndex(columnName));
    }

    /**
     * Only a stored 1 maps to true; 0 and every other integer give false.
     */
    public boolean getBoolean(String columnName, Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(columnName)) == 1;
    }

    public String getString(String columnName, Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    /**
     * Reads the column as milliseconds since the epoch, so a stored 0 gives the epoch itself.
     */
    public Date getDate(String columnName, Cursor cursor) {
        return new Date(cursor.getLong(cursor.getColumnIndex(columnName)));
    }



    /**
     * Matches rows by key value; when no row matches, nothing changes and nothing is logged.
     */
    protected void update(T item, SQLiteDatabase db) {
        ContentValues contentValues = toContentValues(item);
        long editCount = db.update(getTableName(),
                contentValues,
                getKeyColumn() + "=?",
                new String[] { getKeyValue(item) });
        if (editCount == -1) {
            AppLog.error("InsertPromoItem Error");
        }
    }

    protected void insert(T item, SQLiteDatabase db) {
        ContentValues contentValues = toContentValues(item);

        // Adds the key column here, so subclasses may leave it out of toContentValues.
        contentValues.put(getKeyColumn(), getKeyValue(item));
        long id = db.insert(getTableName(), null, contentValues);
        if (id == -1) {
            AppLog.error("InsertPromoItem Error");
        }
    }

    protected boolean exists(T item, SQLiteDatabase db) {

        // COUNT(*) always yields exactly one row, so moveToFirst and getInt(0) are valid; a null
        // key becomes the string null through String.valueOf.
        Cursor query = db.rawQuery("SELECT COUNT(*) FROM " + getTableName() + " WHERE " + getKeyColumn() + "=?", new String[] { String.valueOf(getKeyValue(item)) });

        query.moveToFirst();

        int res = query.getInt(0);
        if (res > 0) {
            query.close();
            return true;
        }

        query.close();
        return false;
    }
}
