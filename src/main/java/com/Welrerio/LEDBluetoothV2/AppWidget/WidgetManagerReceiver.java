/*
 * Handles the widget's power broadcasts. It reads the widget id and shows a toast if Bluetooth is
 * off, but carries on regardless. It then looks up the device records for the names stored for
 * that widget and passes them to BleOperator.startOperation: false for "action.widget.PowerOff"
 * and true for "action.widget.PowerOn". Any other action does nothing after the lookup.
 */
package com.Welrerio.LEDBluetoothV2.AppWidget;

import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Data.DeviceDatabase;
import com.Welrerio.LEDBluetoothV2.Data.WidgetConfigUtils;
import com.Welrerio.LEDBluetoothV2.ble.BleOperator;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;

public class WidgetManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 when the extra is missing; the lookup then still runs for that id.
        int appWidgetId = intent.getIntExtra("appWidgetId", -1);
        AppLog.log("----------------------------------WidgetManagerReceiver----------------------");
        if (!((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled()) {
            Toast.makeText(context, context.getText(R.string.Widget_openBluetooth), Toast.LENGTH_SHORT).show();
        }
        ArrayList<LedDeviceInfo> devices = DeviceDatabase.getDevicesByNames(WidgetConfigUtils.getWidgetDevices(appWidgetId, context), context);
        if (intent.getAction().equals("action.widget.PowerOff")) {
            BleOperator.startOperation(false, devices);
        } else if (intent.getAction().equals("action.widget.PowerOn")) {
            BleOperator.startOperation(true, devices);
        }
    }
}
