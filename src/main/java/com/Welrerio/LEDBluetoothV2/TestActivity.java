/*
 * Shows the current Wi-Fi SSID, BSSID and IP address in four text views each time the activity
 * starts, and classifies the connection. With Wi-Fi off, the labels are left empty and the status
 * reports no connection. When all three values are non-empty, they are compared with fixed
 * prefixes to tell a control box network from any other network. Otherwise the status says
 * detection was not possible.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.widget.TextView;

import com.lanlevio.camera.MathUtils;
import com.lanlevio.camera.WifiInfoHelper;
import com.aurora.LEDBlue.R;

import smb.android.controls.SMBActivityBase;

public class TestActivity extends SMBActivityBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set here, because onStart looks up its views.
        setContentView(R.layout.activity_test);
    }

    @Override
    protected void onStart() {

        TextView ssid = (TextView) self().findViewById(R.id.activity_test_tvSSID);
        TextView bssid = (TextView) self().findViewById(R.id.activity_test_tvbSSID);
        TextView ip = (TextView) self().findViewById(R.id.activity_test_tvIP);
        TextView con_info = (TextView) self().findViewById(R.id.activity_test_tvConnectionInfo);

        WifiInfoHelper wifiHpr = new WifiInfoHelper(this);
        if (!wifiHpr.isWifiEnabled() || wifiHpr == null) {
            ssid.setText("SSID:");
            bssid.setText("BSSID:");
            ip.setText("IP:");
            con_info.setText("Status:the user is connected to nothing");
        } else {
            String str_ssid = wifiHpr.getSsid();
            // Upper-cased so the BSSID prefix comparison matches regardless of the letter case the
            // helper returns.
            String str_bssid = wifiHpr.getBssid().toUpperCase();
            String str_ip = MathUtils.ipToString(wifiHpr.getIpAddress());
            // An empty or null value in any of the three skips classification and gives the
            // cannot-detect status, while still showing what was read.
            if ((str_ssid != null) && (!str_ssid.isEmpty()) && (str_bssid != null) && (!str_bssid.isEmpty()) && (str_ip != null) && (!str_ip.isEmpty())) {
                // All three prefixes must match for the control box status; matching only one or
                // two gives the other-network status.
                if ((str_ssid.startsWith("Philips")) && (str_bssid.startsWith("AC:CF:23:")) && (str_ip.startsWith("10.10.123."))) {
                    ssid.setText("SSID:" + str_ssid);
                    bssid.setText("BSSID:" + str_bssid);
                    ip.setText("IP:" + str_ip);
                    con_info.setText("Status:the user is connected to a Illuminate control box");
                } else {
                    ssid.setText("SSID:" + str_ssid);
                    bssid.setText("BSSID:" + str_bssid);
                    ip.setText("IP:" + str_ip);
                    con_info.setText("Status:the user is connected to a Wi-Fi connection that is not the Illuminate controller box.");
                }
            } else {
                ssid.setText("SSID:" + str_ssid);
                bssid.setText("BSSID:" + str_bssid);
                ip.setText("IP:" + str_ip);
                con_info.setText("Status:Can not detect if the user is connected to a control box");
            }
        }
        super.onStart();
    }
}
