/*
 * Holds what the app knows about one Bluetooth LED controller: its address, names, group, type,
 * firmware version, channel order and connection state. Instances are Serializable, so every
 * field, including the nested state enum, must stay serializable. Whether a device counts as an
 * LED device depends only on the prefix of its device name, through the static check that the
 * instance check delegates to.
 */
package com.Welrerio.LEDBluetoothV2.COMM.Model;

import java.io.Serializable;

public class LedDeviceInfo implements Serializable {
    String macAddress;
    String localName;
    String deviceName;
    String groupName;
    int deviceType = 0;
    public boolean selected = false;
    private String remark = "";
    int version = 0;
    /**
     * Channel order code read by getColorOrderName; the default of 1 yields RGB.
     */
    int colorOrder = 1;
    /**
     * Every new instance starts disconnected, and only setState moves it to connected or
     * connecting.
     */
    private DeviceState state = DeviceState.STATE_NO_CONNECT;

    /**
     * Throws on a null name.
     */
    public static boolean isLedDeviceName(String name) {
        // Prefix tests are case-sensitive, so a name such as ledble-01 is rejected while LEDBLE-01
        // or Triones-A1 is accepted.
        return name.startsWith("LEDBLE") || name.startsWith("LEDSpeaker") || name.startsWith("LEDShoe") || name.startsWith("Triones");
    }

    public String getDeviceName() {
        // Returning an empty string instead of null lets isLedDevice call startsWith without a
        // null check.
        if (deviceName == null) {
            return "";
        }
        return deviceName;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setState(DeviceState state) {
        this.state = state;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getLocalName() {
        return localName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getRemark() {
        return remark;
    }

    public int getVersion() {
        return version;
    }

    // Maps the channel order code (1-6) to its name; anything else falls back to RGB.
    public String getColorOrderName() {
        if (colorOrder == 1) {
            return "RGB";
        }
        if (colorOrder == 2) {
            return "RBG";
        }
        if (colorOrder == 3) {
            return "GRB";
        }
        if (colorOrder == 4) {
            return "GBR";
        }
        if (colorOrder == 5) {
            return "BRG";
        }
        if (colorOrder == 6) {
            return "BGR";
        }
        return "RGB";
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * A device whose name was never set is not an LED device.
     */
    public boolean isLedDevice() {
        return isLedDeviceName(getDeviceName());
    }

    public DeviceState getState() {
        return state;
    }

    public enum DeviceState {
        STATE_NO_CONNECT,
        STATE_CONNECTED,
        STATE_CONNECTING
    }
}
