/*
 * Installs itself as the process-wide handler for uncaught exceptions. It writes each crash to a
 * timestamped log file on external storage, then hands the exception to the handler that was
 * installed before it. A log holds app and device details taken from App, followed by the full
 * stack trace and every nested cause. init must be called once with a Context for any of this to
 * take effect.
 */
package com.Welrerio.LEDBluetoothV2.Common;

import android.content.Context;
import android.os.Environment;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Properties;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Shared by every crash in the process, so keys written by one crash remain for any later one.
     */
    private Properties properties = new Properties();

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (instance == null)
            instance = new CrashHandler();
        return instance;
    }

    private boolean ensureDirectory(String filePath) {
        boolean flag = true;
        File folder = new File(filePath);
        if (!folder.exists())
            flag = folder.mkdirs();
        return flag;
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        collectDeviceInfo(context);
        saveCrashLog(ex);
        // Always returns false, so uncaughtException hands off to the saved default handler
        // whenever one exists.
        return false;
    }

    private String saveCrashLog(Throwable ex) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);

        ThrowableExtension.printStackTrace(ex, printWriter);
        printWriter.println();
        Throwable cause = ex.getCause();
        // Appends each nested cause's trace in turn until getCause returns null.
        while (cause != null) {
            ThrowableExtension.printStackTrace(cause, printWriter);
            cause = cause.getCause();
        }
        String result = stringWriter.toString();
        printWriter.close();

        if (ex.getLocalizedMessage() != null) {
            properties.put("EXEPTION", ex.getLocalizedMessage());
        } else if (ex.getMessage() != null) {
            properties.put("EXEPTION", ex.getMessage());
        }
        try {
            String MagicLightRoot = Environment.getExternalStorageDirectory().getPath() + "/" + "MagicLight" + "/";
            // The millisecond part of the timestamp keeps two crashes in the same second in
            // separate files.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
            ensureDirectory(MagicLightRoot);
            String fileName = "crash-" + simpleDateFormat.format(new java.util.Date()) + ".log";
            File f = new File(MagicLightRoot, fileName);
            FileOutputStream trace = new FileOutputStream(f, true);
            properties.store(trace, "");
            trace.write(result.getBytes());
            trace.flush();
            trace.close();

            return fileName;
        } catch (Exception e) {
        }
        return null;
    }

    public void init(Context ctx) {
        context = ctx;
        // The previous default handler is captured before it is replaced, so it can still be
        // invoked after logging.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void collectDeviceInfo(Context ctx) {
        App app = App.getInstance();
        properties.put("versionName", app.appVersionName);
        properties.put("phoneMODEL", app.deviceModel);
        properties.put("androidOSVer", app.osVersion);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            // Reached only when no previous handler was saved: waits 3 s, then kills the process.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
