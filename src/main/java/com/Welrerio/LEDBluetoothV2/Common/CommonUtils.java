/*
 * Small static helpers: a localized, human-readable duration and a test on device-name prefixes.
 */
package com.Welrerio.LEDBluetoothV2.Common;

import android.content.Context;

import com.aurora.LEDBlue.R;

public class CommonUtils {

    public static String formatDuration(int durationInSeconds, Context context) {

        // Splits seconds into days, hours, minutes and seconds, and shows the largest nonzero unit
        // plus the units below it down to minutes. So 90061 gives 1 day, 1 hour, 1 minute and
        // drops the 1 second. Seconds appear only when the total is under a minute, and negative
        // input such as -30 falls through to -30 seconds.
        int days = durationInSeconds / 86400;

        int remainder = durationInSeconds % 86400;
        int hours = remainder / 3600;

        remainder = remainder % 3600;
        int minutes = remainder / 60;

        int seconds = remainder % 60;

        if (days > 0) {
            return String.valueOf(days) + " " + context.getString(R.string.TIMER_SUN_days) + ", " + String.valueOf(hours) + " " + context.getString(R.string.TIMER_SUN_hours) + ", " + String.valueOf(minutes) + " " + context.getString(R.string.TIMER_SUN_minute);
        } else if (hours > 0) {
            return String.valueOf(hours) + " " + context.getString(R.string.TIMER_SUN_hours) + ", " + String.valueOf(minutes) + " " + context.getString(R.string.TIMER_SUN_minute);
        } else if (minutes > 0) {
            return String.valueOf(minutes) + " " + context.getString(R.string.TIMER_SUN_minute);
        } else {
            return String.valueOf(seconds) + " " + context.getString(R.string.TIMER_SUN_seconds);
        }
    }

    public static boolean isTimerClientName(String deviceName) {
        // Returns true only when the name starts with none of the five listed prefixes; a null
        // name throws.
        if (!deviceName.startsWith("LEDBlue") && !deviceName.startsWith("LEDSpeaker") && !deviceName.startsWith("LEDBLE")
                && !deviceName.startsWith("LEDShoe") && !deviceName.startsWith("Triones")) {
            deviceName.startsWith("FluxBlue");
            return true;
        }
        return false;
    }
}
