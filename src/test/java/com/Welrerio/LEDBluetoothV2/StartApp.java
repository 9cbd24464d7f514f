package com.Welrerio.LEDBluetoothV2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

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
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The README's start command (`mvn -q test-compile exec:java@start`): Robolectric is the host. It
 * gives the phone Bluetooth LE, switched on, location on, the permissions granted and one stand-in
 * lamp nearby, starts the app from the manifest's launcher intent, starts each activity the app
 * asks for (Robolectric has no activity manager of its own), then prints the foreground screen with
 * its visible texts and saves target/screen.png. The tests boot the app the same way.
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Boot.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Readies the phone: Bluetooth LE present, location on, the app's permissions granted. */
    public static void phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Starts the launcher activity and every activity started after it; returns the one in front. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return follow(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
    }

    /** Starts the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper run and starts what the app starts, until it stops starting screens. */
    public static Activity follow(Activity front) {
        Application app = RuntimeEnvironment.getApplication();
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                front = start(next);
                quiet = 0;
            } else {
                quiet++;
            }
        }
        return front;
    }

    /** The texts of the visible text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Puts the lamp in range as one the list has added under the name (its type and version known). */
    public static Lamp added(Lamp lamp, String name) {
        LedDeviceInfo info = new LedDeviceInfo();
        info.setMacAddress(lamp.mac);
        info.setDeviceName(lamp.name);
        info.setLocalName(name);
        info.setDeviceType(lamp.type);
        info.setVersion(lamp.version);
        DeviceDatabase.saveDevice(info, RuntimeEnvironment.getApplication());
        return lamp.place();
    }

    /** Lets the main looper (and the app's background work) run until the condition holds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                throw new AssertionError("timed out" + (dialog instanceof android.app.AlertDialog && dialog.isShowing()
                        ? "; dialog: " + shadowOf((android.app.AlertDialog) dialog).getMessage() : ""));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The first shown text view under root with the text (a label, a button). */
    public static View find(View root, String text) {
        if (!root.isShown()) return null;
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
        until(() -> (found[0] = find(screen.getWindow().getDecorView(), text)) != null);
        for (View v = found[0]; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof android.widget.AdapterView) return v;
        }
        return found[0];
    }

    /** Taps the item of the popup (action sheet, menu) shown last. */
    public static void pick(String item) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        find(popup.getContentView(), item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the lamp or group in the list and returns the control screen that the app opens. */
    public static Activity open(Activity list, String name) {
        Application app = RuntimeEnvironment.getApplication();
        row(list, name).performClick();
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        return follow(start(shadowOf(app).getNextStartedActivity()));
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
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        }
    }
}
