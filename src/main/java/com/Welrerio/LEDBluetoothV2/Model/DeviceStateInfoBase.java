/*
 * Holds the fields that every lamp state shares; the type-specific state classes extend it, and
 * Serializable lets state objects be written with Java serialization.
 */
package com.Welrerio.LEDBluetoothV2.Model;

import java.io.Serializable;

/**
 * What a lamp reports in its status reply: device type, power, running flag and firmware version.
 */
public class DeviceStateInfoBase implements Serializable {
    private int deviceType;
    private boolean powerOn;
    private boolean running;
    private int version;

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    /**
     * Returns the same field as isPowerOn, so both readers always agree; setPowerOn is the only
     * writer.
     */
    public boolean getPower() {
        return powerOn;
    }

    public void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
