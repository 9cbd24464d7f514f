package com.Welrerio.LEDBluetoothV2.Model;

/**
 * State of the RGBCW speaker bulb: the RGBW state plus cold white, music rhythm, volume and the
 * sound mode (2 FM, 3 ring), which the FM screen reads and sets as its state.
 */
public class RGBCWSpeakerBulbStateInfo extends RGBWDeviceStateInfo {
    private int coldWhite;
    private boolean rhythmOn;
    private int soundMode;
    private int volume;

    public void setColdWhite(int coldWhite) {
        this.coldWhite = coldWhite;
    }

    public boolean isRhythmOn() {
        return rhythmOn;
    }

    /**
     * Sets the rhythm flag read by isRhythmOn.
     */
    public void setMusicOn(boolean rhythmOn) {
        this.rhythmOn = rhythmOn;
    }

    public int getSoundMode() {
        return soundMode;
    }

    public void setMusicMode(int soundMode) {
        this.soundMode = soundMode;
    }

    /**
     * getState and setState use the soundMode field, so a change through either name shows through
     * getSoundMode and setMusicMode too.
     */
    public int getState() {
        return soundMode;
    }

    public void setState(int soundMode) {
        this.soundMode = soundMode;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
