/*
 * Launch screen that runs a chain of checks before opening the device list: storage permission,
 * coarse location permission, whether a location provider is on, and Bluetooth LE support with an
 * enabled adapter. Each step either calls the next one directly or hands off to a system prompt or
 * settings screen. onRequestPermissionsResult and onActivityResult resume the chain by request
 * code: 16 for storage, 15 for the location permission, 12 for location settings and 2 for the
 * Bluetooth prompt. Once Bluetooth is on, the connection manager is initialised, scanning starts,
 * and this activity replaces itself with DeviceListActivity.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.aurora.LEDBlue.R;

import smb.android.controls.SMBActivityBase;

@TargetApi(Build.VERSION_CODES.M)
public class StartActivity extends SMBActivityBase {
    StartActivity self = this;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Milliseconds to wait after starting the scan before moving on. onCreate resets it to 0, so
     * the hand-off is only posted, not held back.
     */
    private int delay = 0;

    private void checkBluetooth() {
        // Devices without the Bluetooth LE feature stop here; the dialog's callback closes the
        // activity whatever the answer.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            self.showOkDialog("Bluetooth4.0 is not supported",
                    "Your system does not support Bluetooth 4.0 features, Please use other Bluetooth 4.0 phones.",
                    new ConfirmCallback() {
                        @Override
                        public void onResult(boolean result) {
                            self.finish();
                        }
                    });
        } else {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                self.showOkDialog("Bluetooth4.0 not supported.",
                        "Can find Bluetooth 4.0 Adapter,Please use other Bluetooth 4.0 phones.",
                        new ConfirmCallback() {
                            @Override
                            public void onResult(boolean result) {
                                self.finish();
                            }
                        });
            } else {//bluetoothAdapter 不为null则表示正常
                // When the adapter is off, the enable prompt reports back through onActivityResult
                // with request code 2.
                if (bluetoothAdapter.isEnabled()) {
                    initAndGoToDeviceList();
                } else {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, 2);
                }
            }

        }
    }

    private void initAndGoToDeviceList() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // init must come before getInstance is used, so the scan starts on the newly initialised
        // manager.
        ConnectionManager.init(bluetoothManager.getAdapter(), self());

        ConnectionManager.getInstance().startScan();

        // Posting, even with a zero delay, runs the navigation after the current callback returns.
        // The isFinishing check skips it if the activity closed in the meantime.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (self.isFinishing()) {
                    return;
                }
                goToDeviceList();
            }
        }, delay);
    }

    private void goToDeviceList() {
        if (self.isFinishing()) {
            return;
        }
        Intent intent = new Intent(StartActivity.this, DeviceListActivity.class);
        // The intent is tagged with the FromStartActivity action. finish removes this screen so
        // that back does not return to it.
        intent.setAction("FromStartActivity");
        startActivity(intent);
        finish();
    }

    private void onStartup() {
    }

    private void checkLocation() {
        if (isLocationEnabled()) {
            checkBluetooth();
        } else {
            // If the user agrees, location settings open with request code 12, and checkBluetooth
            // runs on return whether or not location was switched on. Declining goes straight to
            // checkBluetooth.
            showConfirmDialog("",
                    getString(R.string.open_location),
                    new ConfirmCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, 12);
                            } else {
                                checkBluetooth();
                            }
                        }
                    });
        }
    }

    private boolean isLocationEnabled() {
        // Below API 23 location counts as enabled. From 23 on, either the network or the GPS
        // provider is enough, and false comes only when both are off.
        if (Build.VERSION.SDK_INT < 23) {
            //安卓6.0以下直接返回true
            return true;
        } else {
            LocationManager locationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    return false;
                }
            }
            return true;
        }
    }

    @TargetApi(23)
    private void checkStoragePermission() {
        // Below API 23 the check is skipped and the chain moves on. A pending request returns
        // early and resumes in onRequestPermissionsResult with code 16.
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 16);
                return;
            }
        }
        checkLocationPermission();
    }

    @TargetApi(23)
    private void checkLocationPermission() {
        // Same pattern as the storage check, resuming through request code 15.
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 15);
                return;
            }
        }
        checkLocation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.log("StartActivity onActivityResult requestCode=" + requestCode);
        // After the Bluetooth prompt, the chain restarts at checkLocation rather than at
        // initAndGoToDeviceList. Location is checked again, and checkBluetooth then finds the
        // adapter enabled. Refusing Bluetooth closes the screen.
        if (requestCode == 2) {
            BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (bluetoothAdapter.isEnabled()) {
                checkLocation();
            } else {
                finish();
            }
        } else if (requestCode == 12) {
            checkBluetooth();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delay = 0;
        setContentView(R.layout.activity_start);
        AppLog.log("StartActivity onCreate");
        onStartup();
        checkStoragePermission();
    }

    @Override
    protected void onDestroy() {
        AppLog.log("StartActivity onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back ends the whole process, not just this activity.
            System.exit(0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        if (requestCode == 15) {
            // An empty grant array, as returned when the request is interrupted, counts as denied.
            if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocation();
            } else {
                String message = self.getString(R.string.permission_location);
                String title = self.getString(R.string.permission_apply);


                // Agreeing opens this app's system details page and finishes, so the chain
                // restarts only on a new launch. Declining goes on to checkBluetooth without the
                // location permission.
                showConfirmDialog(title, message, new ConfirmCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            Uri uri = Uri.parse("package:" + App.getInstance().packageName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                            startActivity(intent);
                            finish();
                        } else {
                            checkBluetooth();
                        }
                    }
                });
            }
        } else if (requestCode == 16) {
            if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocationPermission();
            } else {
                String message = self.getString(R.string.permission_store);
                String title = self.getString(R.string.permission_apply);
                // Declining here carries on to the location permission check, so the storage
                // permission is not required to proceed.
                showConfirmDialog(title, message, new ConfirmCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            Uri uri = Uri.parse("package:" + App.getInstance().packageName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                            startActivity(intent);
                            finish();
                        } else {
                            checkLocationPermission();
                        }
                    }
                });
            }
        }
    }
}
