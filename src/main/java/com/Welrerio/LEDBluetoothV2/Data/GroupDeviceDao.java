/*
 * Persists device records in the GroupDevice table, keyed by uniID, and reads them back by group
 * or by device id. BaseDao handles the generic writes through the overridden table name, key
 * column, key value and ContentValues hooks. The two query methods build each DeviceRecord by hand
 * from the same six column names that toValues writes.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.db.BaseDao;

import java.util.ArrayList;

public class GroupDeviceDao extends BaseDao {

    public GroupDeviceDao(Context context){
        super(context);
    }


    @Override
    protected String getKeyColumn() {
        return "uniID";
    }

    @Override
    protected String getTableName() {
        return "GroupDevice";
    }

    @Override
    protected String getKeyValue(Object o) {
        // This is an unchecked cast, so any object other than a DeviceRecord throws
        // ClassCastException here.
        DeviceRecord device = (DeviceRecord)o;
        return getUniId(device);
    }

    protected String getUniId(DeviceRecord device){
        return device.getUniId();
    }

    /**
     * These column names must match the ones both queries read back. The ledVersionNum column
     * holds getLedVersion.
     */
    protected ContentValues toValues(DeviceRecord device) {
        ContentValues values = new ContentValues();

        values.put("uniID", device.getUniId());
        values.put("deviceName", device.getDeviceName());
        values.put("groupUniID", device.getGroupUniId());
        values.put("deviceType", device.getDeviceType());
        values.put("ledVersionNum", device.getLedVersion());
        values.put("localName", device.getLocalName());
        return values;
    }

    @Override
    protected ContentValues toContentValues(Object o) {
        DeviceRecord device = (DeviceRecord)o;
        return toValues(device);
    }


    /**
     * Returns every device whose groupUniID equals the argument, or an empty list when none do.
     * String.valueOf turns a null id into the text "null", and that text is what gets bound. The
     * cursor is closed before the database it came from.
     */
    public ArrayList<DeviceRecord> queryByGroup(String groupUniId){
        ArrayList<DeviceRecord> devices = new ArrayList<>();

        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * FROM GroupDevice WHERE groupUniID=?";
        Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(groupUniId)});
        while (cursor.moveToNext()){
            DeviceRecord device = new DeviceRecord();

            device.setUniId(getString("uniID",cursor));
            device.setDeviceName(getString("deviceName",cursor));
            device.setGroupUniId(getString("groupUniID",cursor));
            device.setDeviceType(getInt("deviceType",cursor));
            device.setLedVersion(getInt("ledVersionNum",cursor));
            device.setLocalName(getString("localName",cursor));

            devices.add(device);
        }
        cursor.close();
        db.close();
        return  devices;
    }

    /**
     * Works like queryByGroup but keyed on uniID. Only the first matching row is read, and null is
     * returned when no row matches.
     */
    public DeviceRecord queryByUniId(String uniId){
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * FROM GroupDevice WHERE uniID=?";
        DeviceRecord device = null;
        Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(uniId)});
        if (cursor.moveToNext()){
            device = new DeviceRecord();

            device.setUniId(getString("uniID",cursor));
            device.setDeviceName(getString("deviceName",cursor));
            device.setGroupUniId(getString("groupUniID",cursor));
            device.setDeviceType(getInt("deviceType",cursor));
            device.setLedVersion(getInt("ledVersionNum",cursor));
            device.setLocalName(getString("localName",cursor));
        }
        cursor.close();
        db.close();
        return  device;
    }

}
