package com.Welrerio.LEDBluetoothV2.Model;

/**
 * State of an RGB(W) lamp: effect index and speed, colour, warm white level and brightness.
 */
public class RGBWDeviceStateInfo extends DeviceStateInfoBase {
    private int modeIndex;
    private int speed;
    private int color;
    private int warmWhite;
    private int brightness;

    public void setModeIndex(int modeIndex) {
        this.modeIndex = modeIndex;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getWarmWhite() {
        return warmWhite;
    }

    public void setWarmWhite(int warmWhite) {
        // Changes only warm white; setWhite below sets warm white and brightness together.
        this.warmWhite = warmWhite;
    }

    /** The status reply's one level, which the warm white and the brightness tab both show. */
    public void setWhite(int white) {
        this.warmWhite = white;
        this.brightness = white;
    }

    public int getBrightness() {
        return brightness;
    }

    /**
     * Same field as getBrightness.
     */
    public int getLevel() {
        return brightness;
    }

    /**
     * Changes only brightness; warm white stays as it was.
     */
    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }
}
