/*
 * Drives the widget flow end to end: two lamps are added and a widget is created. Its
 * configuration screen picks both lamps and confirms, and pressing the widget's on button must
 * then switch both lamps on and send each the same command bytes.
 */
package com.Welrerio.LEDBluetoothV2.AppWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ListView;

import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.StartApp;
import com.Welrerio.LEDBluetoothV2.lamp.Lamp;
import com.aurora.LEDBlue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /** A lamp the list has added under the name, switched off. */
    private static Lamp added(String name, String mac, String localName) {
        Lamp lamp = StartApp.added(new Lamp(name, mac, 0x44), localName);
        // Starting off lets the final wait prove that the widget's button switched the lamp on.
        lamp.power = false;
        return lamp;
    }

    @Test
    public void chooseTwoLampsAndTheOnButtonSwitchesBoth() {
        Lamp desk = added("LEDBLE-D1", "C4:BE:84:00:00:11", "Desk");
        Lamp shelf = added("LEDBLE-S2", "C4:BE:84:00:00:12", "Shelf");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(App.getInstance()));
        int widgetId = widgets.createWidget(ExampleAppWidgetProvider.class, R.layout.widget_layout_main);

        // "appWidgetId" is the value of AppWidgetManager.EXTRA_APPWIDGET_ID, the extra that tells
        // a configuration activity which widget it sets up.
        Intent configure = new Intent().putExtra("appWidgetId", widgetId);
        WidgetManagerActivity screen = Robolectric.buildActivity(WidgetManagerActivity.class, configure).setup().get();
        ListView list = screen.findViewById(R.id.activity_widget_update_listView1);
        StartApp.until(list::isShown);  // once its scan has had time, the screen shows the lamps it found
        assertEquals(2, list.getAdapter().getCount());
        // Clicking positions 0 and 1 selects both listed lamps before confirming.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 0);
        screen.findViewById(R.id.activity_widget_update_btnConfirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        // getViewFor gives the widget as it is now shown, so this clicks its on button as a user
        // would.
        widgets.getViewFor(widgetId).findViewById(R.id.widget_layout_main_btnOn).performClick();
        StartApp.until(() -> desk.power && shelf.power);
        assertTrue(desk.received(0xCC, 0x23, 0x33));
        assertTrue(shelf.received(0xCC, 0x23, 0x33));
    }
}
