package com.Welrerio.LEDBluetoothV2.UserControl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.widget.ListView;

import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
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
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void timePickerConfirmsThePresetTime() {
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
        for (int d = 1; d <= 7; d++) days.add(new MenuItem(d, "day" + d));
        days.get(0).setChecked(true);
        popup.setItems(days);
        ListView list = (ListView) popup.getContentView().findViewById(R.id.uc_pop_valueitem_multi_picker_lstView);
        list.performItemClick(null, 2, 2);   // tick Wednesday
        list.performItemClick(null, 0, 0);   // untick Monday
        list.performItemClick(null, 4, 4);   // tick Friday
        popup.getContentView().findViewById(R.id.uc_pop_valueitem_multi_picker_btnConfirm).performClick();
        assertEquals(2, confirmed.size());
        assertEquals(3, confirmed.get(0).id);
        assertEquals(5, confirmed.get(1).id);
    }
}
