package com.Welrerio.LEDBluetoothV2.Model;

/**
 * State of a Christmas light string: the mode byte and the raw speed byte (0..255).
 */
public class GVXmasDeviceStateInfo extends DeviceStateInfoBase {
    private int mode;
    private int speed;

    public int getMode() {
        return mode;
    }

    /**
     * Both setters store the value unchanged; getMode and getSpeed return it as set.
     */
    public void setModeCode(int mode) {
        this.mode = mode;
    }

    public int getSpeed() {
        return speed;
    }

    public void setRawSpeed(int speed) {
        this.speed = speed;
    }
}
