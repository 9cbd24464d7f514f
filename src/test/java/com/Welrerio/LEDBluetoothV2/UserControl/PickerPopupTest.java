package com.Welrerio.LEDBluetoothV2.UserControl;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.app.Application;

import com.aurora.LEDBlue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PickerPopupTest {

    @Test
    public void timePickerConfirmsThePresetTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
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
}
