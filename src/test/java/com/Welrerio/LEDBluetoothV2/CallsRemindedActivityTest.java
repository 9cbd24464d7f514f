/*
 * Starts CallsRemindedActivity under Robolectric with one device id in its intent, then checks
 * that its list view holds one row per RING_NAME constant and that the first row is that
 * constant's display name.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.aurora.LEDBlue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CallsRemindedActivityTest {

    @Test
    public void showsTheBulbsRings() {
        Intent intent = new Intent().putExtra("DeviceUniIDs", new String[]{"AA:01"});
        // setup() takes the activity through create, start and resume, so the list adapter is
        // already filled when it is read.
        CallsRemindedActivity activity = Robolectric.buildActivity(CallsRemindedActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.activity_calls_reminded_listView);
        CallsRemindedActivity.RING_NAME[] rings = CallsRemindedActivity.RING_NAME.values();
        assertEquals(rings.length, list.getAdapter().getCount());
        assertEquals(rings[0].displayName, list.getAdapter().getItem(0));
    }
}
