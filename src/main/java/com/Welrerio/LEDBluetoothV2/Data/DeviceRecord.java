package com.Welrerio.LEDBluetoothV2.Data;

/**
 * A saved lamp: one row of the GroupDevice table (GroupDeviceDao), keyed by the lamp's MAC.
 */
public class DeviceRecord {
    /**
     * The lamp's MAC, which is the key of its GroupDevice row.
     */
    private String uniId;
    private String deviceName;
    private String groupUniId;
    private int deviceType;
    private int ledVersion;
    /**
     * Kept apart from deviceName, so updateName replaces the advertised name without touching the
     * user's name.
     */
    private String localName;

    public String getUniId() {
        return uniId;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

    /** The advertised name. */
    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /** The key of the lamp's group, null or empty when it is in none. */
    public String getGroupUniId() {
        return groupUniId;
    }

    public void setGroupUniId(String groupUniId) {
        this.groupUniId = groupUniId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getLedVersion() {
        return ledVersion;
    }

    public void setLedVersion(int ledVersion) {
        this.ledVersion = ledVersion;
    }

    /** The name the user gave the lamp. */
    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

}
