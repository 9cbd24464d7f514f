/*
 * Builds an RgbwModeSelector on a bare activity, sets one slider, then touches its colour wheel
 * and reads back the warm level or the colour. In both tests the wheel is laid out at a fixed 200
 * by 200, so each touch point maps to a known wheel position.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheel;
import com.aurora.LEDBlue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Colour and warm white share the lamp: picking a colour or moving light clears warm unless the
 * lamp mixes them (type 68, or type 84 wired other than pin 2); the wheel follows the sliders' rule.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModeSelectorTest {
    /**
     * A plain activity that hosts the selector; JUnit makes a new one for each test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private float warmAfterWheelPick(int mode, int fromPin) {
        WiringStruct wiring = new WiringStruct();
        wiring.fromPin = fromPin;
        RgbwModeSelector selector = new RgbwModeSelector(activity, mode, wiring);
        ((SeekBar) selector.getContentView().findViewById(R.id.fragment_rgb_both_wheel_seekBarWarm)).setProgress(60);
        HSVColorWheel wheel = (HSVColorWheel) selector.getContentView().findViewById(R.id.fragment_rgb_both_wheel_hSVColorWheel1);
        // Measuring and laying out at 200 by 200 gives the wheel a fixed size, so the touch at
        // (10, 100) falls at a known point.
        wheel.measure(200, 200);
        wheel.layout(0, 0, 200, 200);
        long now = SystemClock.uptimeMillis();
        wheel.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        // The wheel pick is the only change after the warm slider, so any drop to 0 comes from the
        // pick.
        return selector.getWarm();
    }

    @Test
    public void wheelPickClearsWarmUnderTheSlidersRule() {
        assertEquals(0f, warmAfterWheelPick(20, 0), 0f);
        assertEquals(0.6f, warmAfterWheelPick(68, 0), 0f);
        assertEquals(0f, warmAfterWheelPick(84, 2), 0f);
        assertEquals(0.6f, warmAfterWheelPick(84, 3), 0f);
    }

    @Test
    public void pickedColourIsScaledByTheLightBar() {
        RgbwModeSelector selector = new RgbwModeSelector(activity, 68, new WiringStruct());
        ((SeekBar) selector.getContentView().findViewById(R.id.fragment_rgb_both_wheel_seekBarLight)).setProgress(50);
        HSVColorWheel wheel = (HSVColorWheel) selector.getContentView().findViewById(R.id.fragment_rgb_both_wheel_hSVColorWheel1);
        wheel.measure(200, 200);
        wheel.layout(0, 0, 200, 200);
        long now = SystemClock.uptimeMillis();
        // left of the centre (95, 95 at density 1) is hue 0 at full saturation: red
        wheel.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 95, 0));
        // If 50 is half of the light bar, full red 255 becomes 127.5, and the expected 128 means
        // the value is rounded up rather than cut down to 127.
        assertEquals(Color.rgb(128, 0, 0), selector.getColor());
    }
}
