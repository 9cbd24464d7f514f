/*
 * Runs StartActivity on a phone readied by StartApp.phone before each test, then turns one
 * condition off per test: Bluetooth LE missing, Bluetooth off, location off, or location
 * permission refused. Helpers set the adapter state, build and resume the activity with the main
 * looper drained, and press a button on the latest alert dialog. The checks look at dialog texts,
 * at the intents the activity starts next, and at whether it finishes. One test instead follows
 * the whole launch to the device list with a lamp in range.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.Welrerio.LEDBluetoothV2.lamp.Lamp;
import com.aurora.LEDBlue.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start-up from the launcher intent, and each of its checks' other branches once. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void phone() {
        StartApp.phone();
    }

    private static void bluetooth(boolean on) {
        // This sets the enabled flag of the shadow default adapter, after StartApp.phone has
        // switched it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    private static StartActivity start() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Idling runs what setup posted, such as a dialog or a started intent, before the test
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // The idle after the click lets the button's handler finish its work before the test
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void startUpReachesTheDeviceListWhichShowsTheNewLamp() {
        // The lamp is placed in range before launch, so the device list reached at the end can
        // show its name.
        new Lamp("LEDBLE-A1B2C3", "C4:BE:84:00:00:01", 0x44).place();
        Activity front = StartApp.launch();
        assertTrue(front instanceof DeviceListActivity);
        assertTrue(StartApp.texts(front.getWindow().getDecorView()).contains("LEDBLE-A1B2C3"));
    }

    @Test
    public void withoutBluetoothLeTheAppSaysSoAndCloses() {
        // With the feature cleared, the dialog's negative button must finish the activity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        StartActivity activity = start();
        AlertDialog dialog = answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Bluetooth4.0 is not supported", shadowOf(dialog).getTitle().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndClosesWhenRefused() {
        bluetooth(false);
        StartActivity activity = start();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationOffOpensItsSettingsAndTheReturnStillChecksBluetooth() {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        // The location switch, the network provider and Bluetooth are all off, so returning from
        // the location settings can show that the Bluetooth request still follows.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        bluetooth(false);
        StartActivity activity = start();
        assertEquals(app.getString(R.string.open_location), shadowOf(answer(AlertDialog.BUTTON_POSITIVE)).getMessage().toString());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // Even a cancelled return from the settings screen must lead to the Bluetooth enable
        // request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void refusedLocationPermissionExplainsAndGoesOnToTheList() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        bluetooth(true);
        StartActivity activity = start();
        // The result is delivered directly with code 15 and a denial, as after a refused prompt.
        activity.onRequestPermissionsResult(15, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_location), shadowOf(answer(AlertDialog.BUTTON_NEGATIVE)).getMessage().toString());
        // After the explanation is dismissed with its negative button, the next started activity
        // must still be the device list.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
    }
}
