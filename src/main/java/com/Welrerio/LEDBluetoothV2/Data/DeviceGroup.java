package com.Welrerio.LEDBluetoothV2.Data;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;

import java.util.ArrayList;

/**
 * A group of lamps on the device list. A user group is a row of the GroupInfo table: its name is
 * the row's key (the alias its lamps carry) and its display name is what the user typed. The one
 * group that is not a user group holds the lamps that are in none.
 */
public class DeviceGroup {
    private String name;
    private String displayName;
    /**
     * New groups start expanded. loadUserGroups replaces this with the stored flag.
     */
    private boolean expanded = true;
    private boolean userGroup;
    private ArrayList<LedDeviceInfo> devices = new ArrayList<>();

    public DeviceGroup(String name, String displayName, boolean userGroup) {
        this.name = name;
        this.displayName = displayName;
        this.userGroup = userGroup;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isUserGroup() {
        return userGroup;
    }

    /** Lamps can be moved into user groups only. */
    public boolean isMovable() {
        // Same as isUserGroup: the group of ungrouped lamps cannot be a move target.
        return userGroup;
    }

    public ArrayList<LedDeviceInfo> getDevices() {
        // The live list, so adding to it changes the group.
        return devices;
    }

    /** The MACs of the group's lamps, in list order. */
    public ArrayList<String> getDeviceIds() {
        // A new list on each call, so changing it does not touch the group.
        ArrayList<String> ids = new ArrayList<>();
        for (LedDeviceInfo device : devices) {
            ids.add(device.getMacAddress());
        }
        return ids;
    }
}
