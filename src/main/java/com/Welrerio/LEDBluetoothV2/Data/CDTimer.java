package com.Welrerio.LEDBluetoothV2.Data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * One timer of an RF timer-client lamp, kept in the CDTimer table (TimerStore). The year is the
 * full year and the month runs 1 to 12.
 */
public class CDTimer implements Parcelable {
    String uniId;
    String deviceUniId;
    int hour;
    int minute;
    int year;
    int month;
    int day;
    boolean powerOn;
    boolean everyDay;

    /**
     * Every field starts at 0 or false. An unset month of 0 makes isActive use December of the
     * previous year, because Calendar rolls month -1 over.
     */
    public CDTimer() {
    }

    /** Sets the row id. */
    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

    /** Sets the id of the lamp the timer belongs to. */
    public void setDeviceUniId(String deviceUniId) {
        this.deviceUniId = deviceUniId;
    }

    public String getUniId() {
        return uniId;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    public boolean isEveryDay() {
        return everyDay;
    }

    public void setEveryDay(boolean everyDay) {
        this.everyDay = everyDay;
    }

    // The names BleCommands.sendTimers reads the same values under: year, month, day, and the
    // every-day flag for both the repeat byte and the all-dates (0xff) form.
    public int getDays() {
        return year;
    }

    public int getAction() {
        return month;
    }

    public int getValue() {
        return day;
    }

    public boolean getStartValue() {
        return everyDay;
    }

    public boolean getEndValue() {
        return everyDay;
    }

    /**
     * An every-day timer is always active; a dated one until its date and time have passed.
     */
    public boolean isActive() {
        if (everyDay) {
            return true;
        }
        Calendar at = Calendar.getInstance();
        // Calendar months are 0-based, so month 3 becomes 2. Seconds are set to 0, but the
        // milliseconds keep the current time's value.
        at.set(year, month - 1, day, hour, minute, 0);
        return at.after(Calendar.getInstance());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The creator below reads the fields in this same order, so both must change together.
        dest.writeString(uniId);
        dest.writeString(deviceUniId);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);
        // Each boolean is written as one byte, 1 or 0. Reading treats any non-zero byte as true.
        dest.writeByte((byte) (powerOn ? 1 : 0));
        dest.writeByte((byte) (everyDay ? 1 : 0));
    }

    public static final Parcelable.Creator<CDTimer> CREATOR = new Parcelable.Creator<CDTimer>() {
        public CDTimer createFromParcel(Parcel in) {
            CDTimer t = new CDTimer();
            t.uniId = in.readString();
            t.deviceUniId = in.readString();
            t.hour = in.readInt();
            t.minute = in.readInt();
            t.year = in.readInt();
            t.month = in.readInt();
            t.day = in.readInt();
            t.powerOn = in.readByte() != 0;
            t.everyDay = in.readByte() != 0;
            return t;
        }

        public CDTimer[] newArray(int size) {
            return new CDTimer[size];
        }
    };
}
