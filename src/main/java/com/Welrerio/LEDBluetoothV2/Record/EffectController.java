package com.Welrerio.LEDBluetoothV2.Record;

import android.graphics.Color;
import android.os.SystemClock;

/**
 * The colour the microphone mode plays: from start() the hue turns through the colour wheel once
 * every CYCLE_MS at full saturation and value; stop() holds the colour it has reached.
 * RecordService sets its brightness from the sound level.
 */
public class EffectController {
    static final long CYCLE_MS = 6000;

    private long startTime;
    private long stopTime;
    private boolean running;

    public void start() {
        startTime = SystemClock.uptimeMillis();
        running = true;
    }

    public void stop() {
        stopTime = SystemClock.uptimeMillis();
        running = false;
    }

    public int getColor() {
        // Stopped, the hue is fixed at stopTime. Before the first start both times are 0, giving
        // hue 0 (red). Each start() begins again from hue 0.
        long elapsed = (running ? SystemClock.uptimeMillis() : stopTime) - startTime;
        // Example: elapsed 7500 ms gives 7500 % 6000 = 1500, so hue 1500 * 360 / 6000 = 90.
        float hue = (elapsed % CYCLE_MS) * 360f / CYCLE_MS;
        return Color.HSVToColor(new float[]{hue, 1f, 1f});
    }
}
