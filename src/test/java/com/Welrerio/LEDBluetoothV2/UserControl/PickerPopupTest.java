/*
 * Drives three popup pickers under Robolectric. Each popup is an anonymous subclass whose result
 * callback stores what it gets, and each test clicks views found in the popup's content view and
 * checks what was stored. The time and wiring pickers are given a starting value first, and the
 * multi-value picker is given its items.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.aurora.LEDBlue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PickerPopupTest {
    /**
     * A field initialiser, so the new test-class instance JUnit makes for each test gives every
     * test its own created, started and resumed Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void timePickerConfirmsThePresetTime() {
        // The array is final so that the anonymous subclass can capture it, and the callback fills
        // in its two slots.
        final int[] chosen = new int[2];
        TimerPickerPopup popup = new TimerPickerPopup(activity) {
            @Override
            public void onTimeChosen(int hour, int minute) {
                chosen[0] = hour;
                chosen[1] = minute;
            }
        };
        popup.setCurrentTime(7, 45);
        popup.getContentView().findViewById(R.id.uc_pop_timer_picker_btnConfirm).performClick();
        assertArrayEquals(new int[]{7, 45}, chosen);
    }

    @Test
    public void repeatPickerConfirmsOnlyTheCheckedDays() {
        final ArrayList<MenuItem> confirmed = new ArrayList<>();
        MultiValuePickerPopup popup = new MultiValuePickerPopup(activity) {
            @Override
            public void onItemsConfirmed(ArrayList<MenuItem> items) {
                confirmed.addAll(items);
            }
        };
        ArrayList<MenuItem> days = new ArrayList<>();
        // Builds ids 1 to 7 at list positions 0 to 6, so a position is always the id minus one.
        for (int d = 1; d <= 7; d++) days.add(new MenuItem(d, "day" + d));
        // Day 1 starts ticked, so clicking it later clears it. After the three clicks, only ids 3
        // and 5 are checked.
        days.get(0).setChecked(true);
        popup.setItems(days);
        ListView list = (ListView) popup.getContentView().findViewById(R.id.uc_pop_valueitem_multi_picker_lstView);
        // ListView.performItemClick hands the listener no row view, only the position and id.
        list.performItemClick(null, 2, 2);   // tick Wednesday
        list.performItemClick(null, 0, 0);   // untick Monday
        list.performItemClick(null, 4, 4);   // tick Friday
        popup.getContentView().findViewById(R.id.uc_pop_valueitem_multi_picker_btnConfirm).performClick();
        // Only the checked items come back, first id 3 and then 5, and Monday's id 1 is not among
        // them.
        assertEquals(2, confirmed.size());
        assertEquals(3, confirmed.get(0).id);
        assertEquals(5, confirmed.get(1).id);
    }

    @Test
    public void wiringPopupOpensOnTheLampsWiringAndReportsTheChoice() {
        WiringStruct current = new WiringStruct();
        current.fromPin = 3;
        current.toPin = 2;
        final WiringStruct[] chosen = new WiringStruct[1];
        WiringTypePopup popup = new WiringTypePopup(activity, current) {
            @Override
            public void onSelected(WiringStruct wiring) {
                chosen[0] = wiring;
            }
        };
        RadioGroup type = (RadioGroup) popup.getContentView().findViewById(R.id.uc_pop_wiring_type_rgType);
        RadioGroup order = (RadioGroup) popup.getContentView().findViewById(R.id.uc_pop_wiring_type_rgOrder);
        // The test expects a child index equal to the pin number minus one: fromPin 3 checks type
        // child 2, and toPin 2 checks order child 1.
        assertTrue(((RadioButton) type.getChildAt(2)).isChecked());
        assertTrue(((RadioButton) order.getChildAt(1)).isChecked());
        type.getChildAt(0).performClick();      // RGB
        order.getChildAt(2).performClick();     // GRB
        popup.getContentView().findViewById(R.id.uc_pop_wiring_type_btnConfirm).performClick();
        // The same minus-one rule gives fromPin 1 for type child 0 and toPin 3 for order child 2.
        assertEquals(1, chosen[0].fromPin);
        assertEquals(3, chosen[0].toPin);
    }
}
