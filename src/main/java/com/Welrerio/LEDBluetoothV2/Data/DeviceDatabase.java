package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.db.BaseDao;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The saved lamps (GroupDevice, through GroupDeviceDao, keyed by MAC) and the user's groups
 * (GroupInfo, kept here, keyed by the group's name). A lamp's group is the name in its
 * groupUniID column.
 */
public class DeviceDatabase extends BaseDao<DeviceGroup> {

    public DeviceDatabase(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(DeviceGroup group) {
        ContentValues values = new ContentValues();
        values.put("uniID", group.getName());
        values.put("groupName", group.getDisplayName());
        values.put("isExpanded", group.isExpanded() ? 1 : 0);
        return values;
    }

    @Override
    protected String getTableName() {
        return "GroupInfo";
    }

    @Override
    protected String getKeyColumn() {
        return "uniID";
    }

    @Override
    protected String getKeyValue(DeviceGroup group) {
        return group.getName();
    }

    /** The saved lamp with that MAC, or null when it was never added. */
    public static DeviceRecord findByMac(String mac, Context context) {
        return new GroupDeviceDao(context).queryByUniId(mac);
    }

    /** Stores the advertised name of a saved lamp. */
    public static void updateName(DeviceRecord device, String name, Context context) {
        device.setDeviceName(name);
        new GroupDeviceDao(context).save(device);
    }

    /** Adds the lamp, or stores its current values when it is saved already. */
    public static void saveDevice(LedDeviceInfo device, Context context) {
        // The row is keyed by MAC, so an existing lamp is overwritten with all of device's values,
        // including its group name.
        new GroupDeviceDao(context).save(toRecord(device, device.getGroupName()));
    }

    public static void renameDevice(LedDeviceInfo device, String name, Context context) {
        DeviceRecord record = toRecord(device, device.getGroupName());
        // The record is rebuilt from device, so every other column is also overwritten with
        // device's values.
        record.setLocalName(name);
        new GroupDeviceDao(context).save(record);
    }

    /** Puts the lamp into the group with that name. */
    public static void moveDeviceToGroup(LedDeviceInfo device, ArrayList<String> groupDeviceIds, String groupName, Context context) {
        // groupName is the group's key (DeviceGroup.getName), not its display name.
        new GroupDeviceDao(context).save(toRecord(device, groupName));
    }

    /** Takes the lamp out of its group; it stays added. */
    public static void removeDevice(String mac, Context context) {
        GroupDeviceDao dao = new GroupDeviceDao(context);
        DeviceRecord record = dao.queryByUniId(mac);
        if (record != null) {
            // A null group key means no group. The row stays, so the lamp stays added.
            record.setGroupUniId(null);
            dao.save(record);
        }
    }

    /** Creates and stores an empty user group shown as displayName. */
    public static DeviceGroup createGroup(String displayName, Context context) {
        // The key is a random UUID, so two groups may share a display name.
        DeviceGroup group = new DeviceGroup(UUID.randomUUID().toString(), displayName, true);
        new DeviceDatabase(context).save(group);
        return group;
    }

    public static void renameGroup(DeviceGroup group, String displayName, Context context) {
        group.setDisplayName(displayName);
        new DeviceDatabase(context).save(group);
    }

    /** Deletes the group; its lamps are in no group afterwards. */
    public static void deleteGroup(String name, Context context) {
        // The group row is deleted first. Its lamps still carry the old key until the loop below
        // clears it.
        new DeviceDatabase(context).deleteById(name);
        GroupDeviceDao dao = new GroupDeviceDao(context);
        for (DeviceRecord record : dao.queryByGroup(name)) {
            record.setGroupUniId(null);
            dao.save(record);
        }
    }

    /**
     * The user groups, each with those of devices that are its lamps, followed by one group
     * that is not a user group and holds the other devices.
     */
    public static ArrayList<DeviceGroup> loadGroups(ArrayList<LedDeviceInfo> devices, Context context) {
        ArrayList<DeviceGroup> groups = new DeviceDatabase(context).loadUserGroups();
        // A copy: lamps found in a user group are removed from it, and what is left goes to the
        // last group.
        ArrayList<LedDeviceInfo> others = new ArrayList<>(devices);
        GroupDeviceDao dao = new GroupDeviceDao(context);
        for (DeviceGroup group : groups) {
            for (DeviceRecord record : dao.queryByGroup(group.getName())) {
                for (LedDeviceInfo device : devices) {
                    // Matched by MAC. A saved lamp that is not in devices adds nothing.
                    if (record.getUniId().equals(device.getMacAddress())) {
                        group.getDevices().add(device);
                        others.remove(device);
                    }
                }
            }
        }
        // Null name and display name mark the catch-all group. It is not movable and is always
        // last, even when empty.
        DeviceGroup other = new DeviceGroup(null, null, false);
        other.getDevices().addAll(others);
        groups.add(other);
        return groups;
    }

    /** The saved lamps with that advertised name, for the widget's lamp names. */
    public static ArrayList<LedDeviceInfo> getDevicesByNames(ArrayList<String> names, Context context) {
        ArrayList<LedDeviceInfo> devices = new ArrayList<>();
        DeviceDatabase dao = new DeviceDatabase(context);
        SQLiteDatabase db = dao.helper.getReadableDatabase();
        for (String name : names) {
            // Matches the advertised name, not the user's local name. Several lamps can share one
            // name, and all of them are returned.
            Cursor cursor = db.rawQuery("SELECT * FROM GroupDevice WHERE deviceName=?", new String[]{name});
            while (cursor.moveToNext()) {
                LedDeviceInfo device = new LedDeviceInfo();
                device.setMacAddress(dao.getString("uniID", cursor));
                device.setDeviceName(dao.getString("deviceName", cursor));
                device.setLocalName(dao.getString("localName", cursor));
                device.setDeviceType(dao.getInt("deviceType", cursor));
                device.setVersion(dao.getInt("ledVersionNum", cursor));
                // This is the group key, not the group's display name.
                device.setGroupName(dao.getString("groupUniID", cursor));
                devices.add(device);
            }
            cursor.close();
        }
        db.close();
        return devices;
    }

    private ArrayList<DeviceGroup> loadUserGroups() {
        ArrayList<DeviceGroup> groups = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM GroupInfo", null);
        while (cursor.moveToNext()) {
            // Every row read here is a user group.
            DeviceGroup group = new DeviceGroup(getString("uniID", cursor), getString("groupName", cursor), true);
            group.setExpanded(getBoolean("isExpanded", cursor));
            groups.add(group);
        }
        cursor.close();
        db.close();
        return groups;
    }

    /**
     * groupName is stored as given, so the caller decides the lamp's group.
     */
    private static DeviceRecord toRecord(LedDeviceInfo device, String groupName) {
        DeviceRecord record = new DeviceRecord();
        record.setUniId(device.getMacAddress());
        record.setDeviceName(device.getDeviceName());
        record.setLocalName(device.getLocalName());
        record.setDeviceType(device.getDeviceType());
        record.setLedVersion(device.getVersion());
        record.setGroupUniId(groupName);
        return record;
    }
}
