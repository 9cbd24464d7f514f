package com.support.runtime.errors.crash.report.handler;

import android.util.Log;

/**
 * Plain stand-in for a crash-report service: the report is written to the log, nothing is sent.
 */
public final class CrashReporter {
    public static void report(Throwable t) {
        Log.e("CrashReporter", "reported", t);
    }
}
