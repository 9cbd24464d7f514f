package com.Welrerio.LEDBluetoothV2.Model;

/**
 * State of a colour temperature (CCT) lamp: mode, speed and the warm and cool levels.
 */
public class ColorTempDeviceStateInfo extends DeviceStateInfoBase {
    private int modeType;
    private int speed;
    /**
     * Separate levels: written with setWarmLevel and setCoolLevel, read with getWarm and getCool.
     */
    private int warm;
    private int cool;

    public void setModeType(int modeType) {
        this.modeType = modeType;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getWarm() {
        return warm;
    }

    public void setWarmLevel(int warm) {
        this.warm = warm;
    }

    public int getCool() {
        return cool;
    }

    public void setCoolLevel(int cool) {
        this.cool = cool;
    }
}
