package com.Welrerio.LEDBluetoothV2.Model;

/**
 * One entry of a menu, wheel or pick list: an id with its text and an optional tag. The effect
 * lists read the id as code or mode and the FM list as value (the frequency), so those hold the id
 * too.
 */
public class MenuItem {
    public int id;
    public int code;
    public int mode;
    public int value;
    public String name;
    public Object tag;
    private boolean checked;

    public MenuItem(int id, String name) {
        this(id, name, null);
    }

    public MenuItem(int id, String name, Object tag) {
        this.id = id;
        this.code = id;
        this.mode = id;
        this.value = id;
        this.name = name;
        this.tag = tag;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
