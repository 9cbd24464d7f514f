package com.Welrerio.LEDBluetoothV2.Record;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {
    private volatile short amplitude;
    private int lastColor;
    private float lastLevel = -1;

    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
    }

    /** The microphone hears the amplitude until the service reports the expected level (or 20 s pass). */
    private void hear(int sample, float expected) throws InterruptedException {
        amplitude = (short) sample;
        for (int i = 0; i < 100 && Math.abs(lastLevel - expected) > 0.01f; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, lastLevel, 0.01f);
    }

    @Test
    public void levelSpansTheHeardRangeAndSetsTheColoursBrightness() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                Arrays.fill(buffer, offset, offset + size, amplitude);
                return size;
            }
        });
        ServiceController<RecordService> controller = Robolectric.buildService(RecordService.class).create();
        RecordService.RecordBinder binder = (RecordService.RecordBinder) controller.get().onBind(new Intent());
        binder.setSensitivity(50);
        binder.setLevelListener((color, level) -> {
            lastColor = color;
            lastLevel = level;
        });

        hear(1000, 0f);       // the first level heard is both ends of the range: dark
        assertEquals(Color.BLACK, lastColor);
        hear(30000, 1f);      // the loudest so far: the effect's colour (red at its start) at full value
        assertEquals(Color.RED, lastColor);
        hear(10000, 0.677f);  // in between by its dB level: (0.466 - 0.133) / (0.625 - 0.133)
        float[] hsv = new float[3];
        Color.colorToHSV(lastColor, hsv);
        assertEquals(0f, hsv[0], 1f);
        assertEquals(0.677f, hsv[2], 0.01f);

        controller.get().onUnbind(new Intent());
    }
}
