/*
 * Carries one lamp's settings in a scene: its colour or white levels, where its marker sits, and
 * whether it is on. Several values are one field under two names. setX and setPointX, setType and
 * setColorType, and setBrightness and setWarmBrightness each change the same field, so a screen
 * using one name sees what the store wrote under the other.
 */
package com.Welrerio.LEDBluetoothV2.Data;

/**
 * One lamp's marker in a scene: a row of SceneDeviceDetailsInfo (LampBeanStore). The scene screens
 * use shorter names for the same values: id, x, y, type (1 colour, 2 white), brightness (the white
 * level) and enabled.
 */
public class SceneLampBean {
    private String uniId;
    private String sceneUniId;
    private String deviceUniId;
    private int color;
    /**
     * The scene screens' brightness is this field, so coolBrightness has no shorter alias.
     */
    private int warmBrightness;
    private int coolBrightness;
    /**
     * Nothing here checks for the values 1 and 2; any int is kept as given.
     */
    private int colorType;
    /**
     * The marker's coordinates are kept as floats, and no range is checked here.
     */
    private float pointX;
    private float pointY;
    private boolean enable;

    public String getUniId() {
        return uniId;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

    /**
     * Writes the same field as setUniId, so either call replaces the row id.
     */
    public void setId(String id) {
        this.uniId = id;
    }

    public String getSceneUniId() {
        return sceneUniId;
    }

    public void setSceneUniId(String sceneUniId) {
        this.sceneUniId = sceneUniId;
    }

    public String getDeviceUniId() {
        return deviceUniId;
    }

    public void setDeviceUniId(String deviceUniId) {
        this.deviceUniId = deviceUniId;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getWarmBrightness() {
        return warmBrightness;
    }

    public void setWarmBrightness(int warmBrightness) {
        this.warmBrightness = warmBrightness;
    }

    public int getBrightness() {
        return warmBrightness;
    }

    public void setBrightness(int brightness) {
        this.warmBrightness = brightness;
    }

    public int getCoolBrightness() {
        return coolBrightness;
    }

    public void setCoolBrightness(int coolBrightness) {
        this.coolBrightness = coolBrightness;
    }

    public int getColorType() {
        return colorType;
    }

    public void setColorType(int colorType) {
        this.colorType = colorType;
    }

    public int getType() {
        return colorType;
    }

    public void setType(int type) {
        this.colorType = type;
    }

    public float getPointX() {
        return pointX;
    }

    public void setPointX(float pointX) {
        this.pointX = pointX;
    }

    public float getX() {
        return pointX;
    }

    public void setX(float x) {
        this.pointX = x;
    }

    public float getPointY() {
        return pointY;
    }

    public void setPointY(float pointY) {
        this.pointY = pointY;
    }

    public float getY() {
        return pointY;
    }

    public void setY(float y) {
        this.pointY = y;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Same as setEnable: both write the one field that isEnable reads.
     */
    public void setEnabled(boolean enabled) {
        this.enable = enabled;
    }
}
