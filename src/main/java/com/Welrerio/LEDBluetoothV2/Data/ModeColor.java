package com.Welrerio.LEDBluetoothV2.Data;

/**
 * One colour of a custom mode at a 1-based position; a row of the ModeColorItem table (ModeSaver).
 */
public class ModeColor {
    String id;
    int color;
    /**
     * 1-based, as CustomModeData.getColor expects. Stored in itemNo.
     */
    int position;
    String modeId;

    public void setId(String id) {
        this.id = id;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setModeId(String modeId) {
        this.modeId = modeId;
    }
}
