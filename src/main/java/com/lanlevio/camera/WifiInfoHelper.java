/*
 * Reads Wi-Fi state from WifiManager, taking the connection info once at construction, so later
 * getters report that snapshot rather than the current connection.
 */
package com.lanlevio.camera;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiInfoHelper {
	private WifiManager wifiManager; 
    private WifiInfo wifiInfo; 

    public WifiInfoHelper(Context context) { 
        wifiManager = (WifiManager) context 
                .getSystemService(Context.WIFI_SERVICE); 
        wifiInfo = wifiManager.getConnectionInfo(); 
    } 



    @SuppressWarnings("unused")
    public boolean isWifiEnabled() {
    	if (  wifiManager.isWifiEnabled() ){
    		return true;
    	} else {
    		return false;
    	}
    } 


    public String getBssid() {
    	// No connection info yields the text NULL, but a missing BSSID yields a real null.
    	if ( wifiInfo == null){
    		return "NULL";
    	}
    	String bssid = wifiInfo.getBSSID();
    	if (bssid == null) {
    		return null;
    	}
    	if (bssid.startsWith("\"") && bssid.endsWith("\"")) {
    		bssid = bssid.substring(1, bssid.length() - 1);
    	}
        return bssid;
    } 
   
    
    public String getSsid() {
    	if ( wifiInfo == null){
    		return "NULL";
    	}
    	if ( wifiInfo.getSSID() == null ){
    		return "NULL";
    	}
    	// Every quote mark is removed, so a quoted name such as "Home" comes back as Home.
    	return wifiInfo.getSSID().replace("\"", "");
	}
    

    /**
     * MathUtils.ipToString formats this value low byte first.
     */
    public int getIpAddress() {
    	if ( wifiInfo == null ){
    		return 0;
    	}
    	return wifiInfo.getIpAddress(); 
    } 
}
