package com.Welrerio.LEDBluetoothV2.Data;

import java.util.ArrayList;

/**
 * A custom mode: up to 16 colours played with a transition (EffectDataLoader.MODE_GRADUAL, _JUMP,
 * _STROBE) at a speed. Kept in the CustomMode table (ModeStorage), its colours in ModeColorItem
 * (ModeSaver).
 */
public class CustomModeData {
    String id;
    private String name;
    private int speed;
    private int modeType;
    private int brightness;
    /**
     * Empty by default, so getColor returns null for every position.
     */
    private ArrayList<ModeColor> colors = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getModeType() {
        return modeType;
    }

    public void setModeType(int modeType) {
        this.modeType = modeType;
    }

    /**
     * Writes the same field as setModeType.
     */
    public void setType(int modeType) {
        this.modeType = modeType;
    }

    /** Not stored: a mode read back has brightness 0. */
    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public ArrayList<ModeColor> getColors() {
        return colors;
    }

    public void setColors(ArrayList<ModeColor> colors) {
        this.colors = colors;
    }

    /**
     * The colour at a 1-based position, or null when the mode has none there.
     */
    public ModeColor getColor(int position) {
        // Linear search. If two colours share a position, the first in list order wins.
        for (ModeColor c : colors) {
            if (c.position == position) {
                return c;
            }
        }
        return null;
    }
}
