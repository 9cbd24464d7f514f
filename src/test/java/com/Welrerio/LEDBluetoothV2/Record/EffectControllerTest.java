/*
 * Checks, on Robolectric's controllable system clock, that an EffectController's colour moves from
 * red to green as time passes after start, and that stop freezes the colour it had at that moment.
 */
package com.Welrerio.LEDBluetoothV2.Record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EffectControllerTest {

    @Test
    public void colourTurnsWhileRunningAndHoldsAfterStop() {
        EffectController effect = new EffectController();
        effect.start();
        int first = effect.getColor();
        assertEquals(Color.RED, first);

        // The shadow clock is advanced instead of real time. A third of a cycle after start, the
        // colour must be green.
        ShadowSystemClock.advanceBy(Duration.ofMillis(EffectController.CYCLE_MS / 3));
        int second = effect.getColor();
        assertEquals(Color.GREEN, second);

        // This lands half a cycle in, past the green point, so the frozen colour must differ from
        // green. A further second after stop must not change it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(EffectController.CYCLE_MS / 6));
        effect.stop();
        int stopped = effect.getColor();
        assertNotEquals(second, stopped);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        assertEquals(stopped, effect.getColor());
    }
}
