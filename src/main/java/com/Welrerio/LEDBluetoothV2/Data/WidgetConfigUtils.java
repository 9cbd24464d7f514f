/*
 * Static helpers that link an app widget id to device ids through rows kept by WidgetDao, and that
 * delete all of a widget's rows from WidgetConfiguration directly.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.db.LedDatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WidgetConfigUtils {

    public static ArrayList<String> getWidgetDevices(int widgetId, Context context) {
        WidgetDao dao = new WidgetDao(context);
        return dao.queryByWidgetId(widgetId);
    }

    public static void saveWidget(int widgetId, String deviceId, Context context) {
        WidgetDao dao = new WidgetDao(context);
        // Existing uuids are looked up first, so saving the same widget-device pair again keeps
        // one stable uuid.
        ArrayList<String> ids = dao.queryUuids(widgetId, deviceId);
        WidgetConfig config = new WidgetConfig();
        config.setWidgetId(widgetId);
        config.setDeviceId(deviceId);
        // Reuse the stored uuid if one exists, otherwise create a new one
        config.setUuid(ids.size() > 0 ? ids.get(0) : UUID.randomUUID().toString());
        dao.save(config);
    }

    public static void saveWidgetDevices(int widgetId, List<String> deviceIds, Context context) {
        // A null list saves nothing; each device is saved by its own saveWidget call, which
        // creates its own DAO.
        if (deviceIds != null)
            for (String deviceId : deviceIds) {
                saveWidget(widgetId, deviceId, context);
            }
    }

    public static void removeWidgetDevices(int widgetId, Context context) {
        LedDatabaseHelper helper = new LedDatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Deletes all rows for the widget, whatever devices they hold.
        db.execSQL("DELETE FROM WidgetConfiguration WHERE widgetID=" + widgetId + ";");
        db.close();
    }
}
