/*
 * Stores per-device settings of a scene in the SceneDeviceDetailsInfo table, one row per scene and
 * device pair, keyed by uniID. BaseDao uses the overridden table, key and ContentValues hooks for
 * its generic writes. deleteBySceneId addresses rows by scene id alone, while findDetails needs
 * both the scene id and the device id.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.db.BaseDao;

public  class LampBeanStore extends BaseDao {

    public LampBeanStore(Context context){
        super(context);
    }


    @Override
    protected String getKeyColumn() {
        return "uniID";
    }

    @Override
    protected String getTableName() {
        return "SceneDeviceDetailsInfo";
    }

    @Override
    protected String getKeyValue(Object o) {
        // This is an unchecked cast, so any object other than a SceneLampBean throws
        // ClassCastException here.
        SceneLampBean lampBean = (SceneLampBean)o;
        return getUniId(lampBean);
    }

    protected ContentValues toValues(SceneLampBean lampBean) {
        ContentValues values = new ContentValues();

        values.put("uniID", lampBean.getUniId());
        values.put("sceneUniId", lampBean.getSceneUniId());
        values.put("deviceUniId", lampBean.getDeviceUniId());
        values.put("color", lampBean.getColor());
        values.put("warmBrightness", lampBean.getWarmBrightness());
        values.put("coolBrightness", lampBean.getCoolBrightness());
        values.put("colorType", lampBean.getColorType());
        values.put("pointX", lampBean.getPointX());
        values.put("pointY", lampBean.getPointY());
        // The boolean is stored as 1 or 0, and findDetails reads it back with getBoolean. pointX
        // and pointY are read back as doubles and cast down to float.
        values.put("isEnable", lampBean.isEnable() ? 1:0);

        return values;
    }

    @Override
    protected ContentValues toContentValues(Object o) {
        SceneLampBean lampBean = (SceneLampBean)o;
        return toValues(lampBean);
    }

    protected String getUniId(SceneLampBean lampBean){
        return lampBean.getUniId();
    }

    /**
     * Deletes every detail row of one scene in a single statement, whatever device each row
     * belongs to. A scene with no rows simply deletes nothing.
     */
    public void deleteBySceneId(String  sceneId){
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "DELETE FROM SceneDeviceDetailsInfo WHERE sceneUniId=?;";
        db.execSQL(sql, new Object[]{String.valueOf(sceneId)});
    }



    /**
     * Returns the first row that matches both ids, or null. A scene and device pair with no saved
     * row gives null rather than a bean with default values, so callers must handle that case.
     */
    public SceneLampBean findDetails(String sceneId, String deviceUniId){
        String sql = "SELECT * FROM SceneDeviceDetailsInfo  WHERE sceneUniId=? AND deviceUniId=?";
        SQLiteDatabase db = helper.getReadableDatabase();
        SceneLampBean bean = null;
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(sceneId), String.valueOf(deviceUniId)});
        if(cursor.moveToNext())
        {
            bean = new SceneLampBean();

            bean.setColor(getInt("color",cursor));
            bean.setColorType(getInt("colorType",cursor));
            bean.setCoolBrightness(getInt("coolBrightness",cursor));
            bean.setDeviceUniId(getString("deviceUniId",cursor));
            bean.setEnable(getBoolean("isEnable", cursor));
            bean.setPointX((float)getDouble("pointX",cursor));
            bean.setPointY((float)getDouble("pointY",cursor));
            bean.setSceneUniId(getString("sceneUniId",cursor));
            bean.setUniId(getString("uniID",cursor));
            bean.setWarmBrightness(getInt("warmBrightness",cursor));
        }
        cursor.close();
        db.close();
        return bean;
    }

}
