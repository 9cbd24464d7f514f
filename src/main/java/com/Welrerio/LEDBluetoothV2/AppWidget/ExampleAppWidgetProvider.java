/*
 * Wires the three buttons of every placed widget and cleans up after a widget is removed. onUpdate
 * builds a layout for each widget id. Its off and on buttons fire broadcasts carrying
 * "action.widget.PowerOff" or "action.widget.PowerOn" plus the widget id, and its settings button
 * opens WidgetManagerActivity for that id. WidgetManagerActivity calls the same two static
 * builders when it redraws a widget after Confirm, so both paths wire the buttons the same way.
 * onDeleted drops each deleted widget's stored name from PrefsStore.
 */
package com.Welrerio.LEDBluetoothV2.AppWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.Welrerio.LEDBluetoothV2.Common.PrefsStore;
import com.aurora.LEDBlue.R;

public class ExampleAppWidgetProvider extends AppWidgetProvider {
    public static PendingIntent createSettingsIntent(Context context, int appWidgetId) {
        Intent intent = new Intent();
        intent.setClass(context, WidgetManagerActivity.class);
        intent.putExtra("appWidgetId", appWidgetId);
        // The request code is the widget id, so each widget keeps its own PendingIntent and
        // extras. FLAG_UPDATE_CURRENT refreshes the extras of an existing
        // intent.
        return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            PrefsStore.getInstance().removeWidgetName(appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // updateAppWidget replaces the widget's whole layout, and no name text is set here, so
            // the layout's default name text shows after each update.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_main);
            remoteViews.setOnClickPendingIntent(R.id.widget_layout_main_btnOff, createActionIntent(context, "action.widget.PowerOff", appWidgetId));
            remoteViews.setOnClickPendingIntent(R.id.widget_layout_main_btnOn, createActionIntent(context, "action.widget.PowerOn", appWidgetId));
            remoteViews.setOnClickPendingIntent(R.id.widget_layout_main_btnSet, createSettingsIntent(context, appWidgetId));
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    public static PendingIntent createActionIntent(Context context, String action, int appWidgetId) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("appWidgetId", appWidgetId);
        // The off and on intents share the widget id as request code but differ in action, so the
        // system keeps them as separate PendingIntents. A broadcast and the activity intent with
        // the same code are also kept apart, because they are different PendingIntent types.
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
