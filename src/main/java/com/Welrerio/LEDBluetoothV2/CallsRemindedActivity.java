package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.aurora.LEDBlue.R;

import java.util.ArrayList;

import smb.android.controls.SMBActivityBase;

/**
 * The calls reminder of the speaker bulb, opened from its "more" menu: lists the rings the bulb
 * can play.
 */
public class CallsRemindedActivity extends SMBActivityBase {

    /** The bulb's rings; id is the number the bulb knows the ring by. */
    public enum RING_NAME {
        /**
         * The id is the number the bulb knows the ring by. It is separate from ordinal(), so
         * reordering the constants does not change which ring the bulb plays.
         */
        RING_1(1, "Ring 1"),
        RING_2(2, "Ring 2"),
        RING_3(3, "Ring 3"),
        RING_4(4, "Ring 4"),
        RING_5(5, "Ring 5");

        public final int id;
        public final String displayName;

        RING_NAME(int id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calls_reminded);
        ArrayList<String> names = new ArrayList<>();
        // values() follows declaration order, so a row's list position is the ordinal, not the id.
        for (RING_NAME ring : RING_NAME.values()) {
            names.add(ring.displayName);
        }
        ListView listView = (ListView) findViewById(R.id.activity_calls_reminded_listView);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
