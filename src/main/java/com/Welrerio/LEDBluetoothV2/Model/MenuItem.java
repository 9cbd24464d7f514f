package com.Welrerio.LEDBluetoothV2.Model;

/**
 * One entry of a menu, wheel or pick list: an id with its text and an optional tag. The FM list
 * reads the id as value (the frequency), so that holds the id too.
 */
public class MenuItem {
    public int id;
    public int value;
    public String name;
    public Object tag;
    /**
     * False until set; the repeat picker checks the days already chosen.
     */
    private boolean checked;

    public MenuItem(int id, String name) {
        this(id, name, null);
    }

    public MenuItem(int id, String name, Object tag) {
        this.id = id;
        // Value starts equal to id. It is public, so callers may change it afterwards without
        // touching id.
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
