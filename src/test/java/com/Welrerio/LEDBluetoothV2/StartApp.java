package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Data.DeviceDatabase;
import com.Welrerio.LEDBluetoothV2.lamp.Lamp;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * The README's start command (`mvn -q test-compile exec:java@start`): Robolectric is the host. It
 * gives the phone Bluetooth LE, switched on, location on, the permissions granted and one stand-in
 * lamp nearby, starts the app from the manifest's launcher intent, starts each activity the app
 * asks for (Robolectric has no activity manager of its own), then prints the foreground screen with
 * its visible texts and saves target/screen.png. The tests boot the app the same way, and take
 * their shared steps and waits from here: the waits let the main looper run, as a phone's does,
 * until what the app shows says it is done.
 */
public class StartApp {

    public static void main(String[] args) {
        // Runs only Boot, with JUnit as the runner, so start-up happens inside Robolectric.
        Result result = JUnitCore.runClasses(Boot.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // The exit code is 0 on success and 1 otherwise, so the command's caller sees a failed
        // start.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Readies the phone: Bluetooth LE present, location on, storage mounted, the app's permissions granted. */
    public static void phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Robolectric's TabHost shadow keeps tabs out of the TabWidget: with these two in a test's
     * {@code @Config(shadows = ...)} the real TabHost runs, as the control screens need.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /**
     * Like RealTabHost, this is a shadow with no methods, so every TabSpec call runs the real
     * code.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** The phone's media store, as far as the camera intent reaches it: a file scan keeps the file's Uri. */
    public static class Media extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Every call gets an empty bundle rather than null.
            return new Bundle();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Starts the launcher activity and every activity started after it; returns the one in front. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent comes from the manifest's launcher entry, as a home screen would use it.
        return follow(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
    }

    /** Starts the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            // The intent must name its component, since the class is loaded by that name.
            return create((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates, starts and resumes the activity. A phone does that in one go on the main thread, so
     * the background tasks the activity starts meanwhile (its state query) begin once it is up.
     */
    public static <T extends Activity> ActivityController<T> create(Class<T> type, Intent intent) {
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTasks executed during setup are only collected here, not run.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        try {
            return Robolectric.buildActivity(type, intent).setup();
        } finally {
            // Restored in finally, so a failing setup does not leave later tasks captured.
            ShadowPausedAsyncTask.overrideExecutor(null);
            // Each collected task gets its own thread, so one that blocks does not hold back the
            // others.
            for (Runnable task : tasks) new Thread(task).start();
        }
    }

    /**
     * Opens the control screen as the device list does for these lamps (DeviceUniIDs, Title,
     * DeviceType) and waits until it has loaded their state.
     */
    public static <T extends Activity> T control(Class<T> type, int deviceType, Lamp... lamps) {
        ArrayList<String> macs = new ArrayList<>();
        for (Lamp lamp : lamps) macs.add(lamp.mac);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putStringArrayListExtra("DeviceUniIDs", macs)
                .putExtra("Title", lamps[0].name).putExtra("DeviceType", deviceType);
        return ready(create(type, intent).get());
    }

    /** Shows the control screen's tab with the tag and returns its fragment. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T tab(FragmentActivity screen, String tag) {
        ((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // Lets the tab change and its fragment's start run before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (T) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Waits until the screen's progress dialog ("Loading") is gone: what it loaded is shown. What
     * the main thread has queued (a dialog button's click) runs first.
     */
    public static <T extends Activity> T ready(T screen) {
        shadowOf(Looper.getMainLooper()).idle();
        // Done when the latest dialog is not a progress dialog (including when there is none) or
        // no longer shows.
        until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    /** Lets the main looper run and starts what the app starts, until it stops starting screens. */
    public static Activity follow(Activity front) {
        Application app = RuntimeEnvironment.getApplication();
        // Stops after three 500 ms rounds in a row start no screen, so at least 1.5 s of looper
        // time follows the last start.
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent next = shadowOf(app).getNextStartedActivity();
            // Only the app's own activities are started; system screens such as settings are left
            // unstarted.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                front = start(next);
                // Each new screen restarts the count of quiet rounds.
                quiet = 0;
            } else {
                quiet++;
            }
        }
        return front;
    }

    /** The app scans and connects the lamps, as the device list leaves them (their versions recorded). */
    public static ConnectionManager connect(Lamp... lamps) {
        phone();
        for (Lamp lamp : lamps) lamp.place();
        ConnectionManager manager = ConnectionManager.init(BluetoothAdapter.getDefaultAdapter(), RuntimeEnvironment.getApplication());
        manager.startScan();
        // Waits for at least one scan result per lamp.
        until(() -> manager.getDeviceInfos().size() >= lamps.length);
        for (Lamp lamp : lamps) {
            // Connecting blocks, so it runs on its own thread while the looper keeps going. The
            // lamp's name labels a failure.
            assertTrue(lamp.name, await(() -> manager.connect(lamp.mac)));
            // The version is recorded after the connection, as the device list leaves it.
            manager.findDeviceInfo(lamp.mac).setVersion(lamp.version);
        }
        return manager;
    }

    /** Puts the lamp in range as one the list has added under the name (its type and version known). */
    public static Lamp added(Lamp lamp, String name) {
        LedDeviceInfo info = new LedDeviceInfo();
        info.setMacAddress(lamp.mac);
        info.setDeviceName(lamp.name);
        info.setLocalName(name);
        info.setDeviceType(lamp.type);
        info.setVersion(lamp.version);
        // Saved before the lamp is placed, so the list knows it as added when it appears.
        DeviceDatabase.saveDevice(info, RuntimeEnvironment.getApplication());
        return lamp.place();
    }

    /** Lets the main looper (and the app's background work) run until the condition holds, for a minute at most. */
    public static void until(BooleanSupplier condition) {
        // The limit is a minute of wall-clock time, not looper time.
        if (!within(60000, condition)) {
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing alert's message goes into the error, as the likeliest reason for the wait.
            throw new AssertionError("timed out" + (dialog instanceof AlertDialog && dialog.isShowing()
                    ? "; dialog: " + shadowOf((AlertDialog) dialog).getMessage() : ""));
        }
    }

    /** Lets the main looper run until the condition holds or the time (ms) is up; whether it holds. */
    public static boolean within(long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before any step, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            step();
        }
        return true;
    }

    /** Lets the main looper and its clock, and the app's background work, run for the time (ms). */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Runs until the looper clock has moved ms in 10 ms steps and ms of wall time have passed.
        // For example, idle(100) takes at least 10 steps.
        for (long clock = 0; clock < ms || System.currentTimeMillis() < end; clock += 10) step();
    }

    private static void step() {
        // The looper clock moves 10 ms, then the real thread sleeps 10 ms so background threads
        // make progress too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // An interrupt ends the wait as an unchecked error.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the job on a background thread, as the app's tasks do, while the main looper runs; returns its result. */
    public static <T> T await(Callable<T> job) {
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        until(task::isDone);
        try {
            // A failure in the job comes back wrapped in IllegalStateException.
            return task.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden view hides its whole subtree, and empty texts are left out.
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The first shown text view under root with the text (a label, a button). */
    public static View find(View root, String text) {
        if (!root.isShown()) return null;
        // Matches the whole text exactly, and a hidden subtree is never searched.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits until the screen shows the text; returns the list row that holds it, or else the view. */
    public static View row(Activity screen, String text) {
        View[] found = new View[1];
        // The one-element array carries the found view out of the lambda.
        until(() -> (found[0] = find(screen.getWindow().getDecorView(), text)) != null);
        // Walks up to the child of an AdapterView, the row. Outside a list, the text view itself
        // is returned.
        for (View v = found[0]; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof android.widget.AdapterView) return v;
        }
        return found[0];
    }

    /** The content of the popup (action sheet, menu, picker) shown last. */
    public static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps the item of the popup shown last. */
    public static void pick(String item) {
        // The item must be in the popup; the looper then runs the click's effect.
        find(popup(), item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the alert dialog whose title or message is the text, and returns it. */
    public static AlertDialog dialog(String text) {
        until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a missing title or message into "null", so neither throws.
            return d != null && d.isShowing() && (text.equals(String.valueOf(shadowOf(d).getTitle()))
                    || text.equals(String.valueOf(shadowOf(d).getMessage())));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Touches the view at a fraction of its width and height (DOWN, MOVE or UP). */
    public static void touch(View view, float x, float y, int action) {
        // Fractions scale by the view's size: 0.5 on a 200-wide view gives x 100. Event and down
        // time are 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * view.getWidth(), y * view.getHeight(), 0));
    }

    /** Taps the lamp or group in the list and returns the control screen that the app opens, once it has loaded. */
    public static Activity open(Activity list, String name) {
        Application app = RuntimeEnvironment.getApplication();
        row(list, name).performClick();
        // Waits until the tap has started a screen, then starts it and whatever follows.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        return ready(follow(start(shadowOf(app).getNextStartedActivity())));
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Boot {
        @Test
        public void start() throws Exception {
            phone();
            new Lamp("LEDBLE-A1B2C3", "C4:BE:84:00:00:01", 0x44).place();
            Activity front = launch();
            View screen = front.getWindow().getDecorView();
            System.out.println("Foreground screen: " + front.getClass().getName());
            for (String text : texts(screen)) System.out.println("  " + text.replace("\n", " / "));
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and target/ must exist.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        }
    }
}
