/*
 * Wraps android.util.Log so callers pass only a message at debug, info or error level. Each
 * message goes through String.valueOf first, so a null message is logged as the text "null".
 */
package com.Welrerio.LEDBluetoothV2.Common;

import android.util.Log;

/**
 * The app's log calls, written to android.util.Log under the tag "LEDBlue" unless a tag is given.
 */
public class AppLog {
    private static final String TAG = "LEDBlue";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logTagged(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * Identical to logTagged: both write at debug level under the caller's tag.
     */
    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
