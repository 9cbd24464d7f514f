package com.Welrerio.LEDBluetoothV2.Data;

import java.util.Date;

/**
 * A scene: a row of the SceneItemInfo table (SceneStore). Its picture is saved under its id.
 */
public class SceneItem {
    private String uniId;
    private String name;
    private int color;
    private Date date;

    public String getUniId() {
        return uniId;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The colour lamps without their own setting get. */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /** The file name of the scene's picture, which is its id. */
    public String getImagePath() {
        // Same as getUniId. The picture's file name follows the id, so changing the id loses the
        // link to the picture.
        return uniId;
    }
}
