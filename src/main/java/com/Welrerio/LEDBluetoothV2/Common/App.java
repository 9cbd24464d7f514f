/*
 * Application subclass that sets up process-wide services once at startup: crash logging, device
 * and app version details, screen density, the shared preference store, a main-thread Handler, and
 * the FastBle manager with its connection and scan settings. Static helpers then let any code post
 * work to the main thread and scale sizes by the stored density. The singleton is assigned inside
 * onCreate, so getInstance returns null before that.
 */
package com.Welrerio.LEDBluetoothV2.Common;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.clj.fastble.BleManager;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class App extends Application {

    private static int mainThreadId;
    private static Handler mainHandler;

    /**
     * Used until onCreate copies in the real display density.
     */
    private static float density = 1.5f;

    static App instance;

    public String deviceModel = "";
    public String osVersion = "";
    public String appVersionName = "";
    public String packageName = "";
    public int versionCode = 0;
    public boolean debugMode = false;

    public static App getInstance() {
        return instance;
    }

    public static void setDensity(float density) {
        App.density = density;
    }

    private static void setInstance(App app) {
        instance = app;
    }

    public static void runOnUiThread(Runnable runnable) {
        // Runs inline when already on the main thread, so the runnable finishes before this method
        // returns. Otherwise it is queued and runs later.
        if (isMainThread()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }

    public static float scaleByDensity(float size) {
        return size * density;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static boolean isMainThread() {
        return mainThreadId == android.os.Process.myTid();
    }

    private static float getDensity() {
        return density;
    }

    public float dpToPx(float dp) {
        // Adds 0.5 so that a caller truncating to int rounds to the nearest value: 10 dp at
        // density 2.75 gives 28.0, which truncates to 28 instead of 27.
        return dp * getDensity() + 0.5F;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {

        deviceModel = android.os.Build.MODEL;
        osVersion = android.os.Build.VERSION.RELEASE;
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            appVersionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
            packageName = pInfo.packageName;

        } catch (PackageManager.NameNotFoundException e) {
        }

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());


        AppLog.log("Application onCreate");
        setInstance(this);

        setDensity(getResources().getDisplayMetrics().density);
        AppLog.log("Density:" + getDensity());

        PrefsStore.init(PreferenceManager.getDefaultSharedPreferences(this));

        // onCreate runs on the main thread, so the no-argument Handler binds to the main Looper,
        // and the thread id recorded next is the one isMainThread compares against.
        mainHandler = new Handler();
        mainThreadId = android.os.Process.myTid();
        BleManager.getInstance().init(getInstance());
        BleManager.getInstance().enableLog(true).setMaxConnectCount(4).setOperateTimeout(3000).setConnectOverTime(2000L);
        // bleNamePrefixes is an instance field set at construction, so it already holds its values
        // here even though it is declared further down.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().setDeviceName(true, bleNamePrefixes).setScanTimeOut(8000L).setAutoConnect(false).build();
        BleManager.getInstance().initScanRule(scanRuleConfig);

        super.onCreate();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private String[] bleNamePrefixes = new String[]{"LEDBlue", "LEDBLE", "LEDSpeaker", "LEDShoe", "LEDnet", "FluxBlue"};

    @Override
    public void onTerminate() {
        // Waits 400 ms after requesting the disconnects before destroying the manager.
        BleManager.getInstance().disconnectAllDevice();
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
        BleManager.getInstance().destroy();
        super.onTerminate();
    }

}
