/*
 * Maps TimerDetailItem timer entries to rows of the TimerDetailItem table and back, by overriding
 * the BaseDao hooks for table name, row values and key. Each row's key column uuID holds the
 * item's uuid followed by its name, and the name is also stored alone in deviceUniID. That lets
 * all timers of one device be read or deleted by that column. Reading strips the device id off the
 * key again, so an item that is read and saved back produces the same key.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.db.BaseDao;

import java.util.ArrayList;

public class TimerDetailDao extends BaseDao {


    public TimerDetailDao(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "TimerDetailItem";
    }

    /**
     * Booleans are stored as 1 or 0, and the column names, including the spelling mintue, must
     * match the ones getItemsByDeviceId reads.
     */
    protected ContentValues toContentValues(TimerDetailItem item) {
        ContentValues cv = new ContentValues();

        cv.put("uuID", item.uuid + item.name);
        cv.put("enableTimer", item.enabled ? 1 : 0);
        cv.put("year", item.year);
        cv.put("month", item.month);
        cv.put("day", item.day);
        cv.put("hour", item.hour);
        cv.put("mintue", item.minute);
        cv.put("sec", item.second);
        cv.put("week", item.weekMask);
        cv.put("modeValue", item.actionType);
        cv.put("value1", item.value1);
        cv.put("value2", item.value2);
        cv.put("value3", item.value3);
        cv.put("value4", item.value4);
        cv.put("powerOn", item.active ? 1 : 0);
        cv.put("deviceUniID", item.name);

        return cv;
    }

    @Override
    protected ContentValues toContentValues(Object o) {
        return toContentValues((TimerDetailItem) o);
    }

    /**
     * Uses the same concatenation as the uuID column, so key lookups match stored rows: uuid "abc"
     * with name "D1" gives "abcD1".
     */
    protected String getUniqueId(TimerDetailItem item) {
        return item.uuid + item.name;
    }

    @Override
    protected String getKeyValue(Object o) {
        return getUniqueId((TimerDetailItem) o);
    }

    @Override
    protected String getKeyColumn() {
        return "uuID";
    }

    public ArrayList<TimerDetailItem> getItemsByDeviceId(String deviceuniId) {
        ArrayList<TimerDetailItem> items = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // The stored uuID key is uuid+name; the device id is cut off so that saving the item
        // back rebuilds the same key.
        Cursor c = db.rawQuery("SELECT * FROM " + getTableName() + " WHERE deviceUniID=?", new String[]{String.valueOf(deviceuniId)});
        while (c.moveToNext()) {
            TimerDetailItem item = new TimerDetailItem();
            String key = getString("uuID",c);
            // Key "abcD1" with device id "D1" gives length 5 minus 2, so the uuid is "abc". This
            // works because deviceUniID holds the same name that was appended to the key.
            item.uuid= key.substring(0, key.length() - deviceuniId.length());
            // Only a stored 1 reads as true; any other value reads as false.
            if(1==getInt("enableTimer",c)){
                item.enabled=true;
            }else{
                item.enabled=false;
            }
            item.year= getInt("year",c);
            item.month= getInt("month",c);
            item.day= getInt("day",c);
            item.hour= getInt("hour",c);
            item.minute= getInt("mintue",c);
            item.second= getInt("sec",c);
            // These fields were stored from byte values, so casting the int back restores them,
            // negatives included.
            item.weekMask= (byte) getInt("week",c);
            item.actionType= (byte) getInt("modeValue",c);
            item.value1= (byte) getInt("value1",c);
            item.value2= (byte) getInt("value2",c);
            item.value3= (byte) getInt("value3",c);
            item.value4= (byte) getInt("value4",c);
            if(1==getInt("powerOn",c)){
                item.active=true;
            }else{
                item.active=false;
            }
            item.name= getString("deviceUniID",c);

            items.add(item);


        }
        // The cursor and database are closed on every call, so each call opens its own connection.
        c.close();
        db.close();
        return items;
    }

    public void deleteByDeviceId(String deviceId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("DELETE FROM " + getTableName() + " WHERE deviceUniID=?", new Object[]{String.valueOf(deviceId)});
        db.close();
    }

}
