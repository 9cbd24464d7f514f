/*
 * Models one scheduled timer for an LED device: when it fires, which weekdays it repeats on, and
 * the action bytes to send when it does. Factory methods build one-time timers a number of minutes
 * ahead. setTimeOfDayOnDays turns an hour, a minute and seven weekday flags into either a dated
 * one-time timer or an undated repeating one, and getWeekDays and toWeekMask convert between the
 * flag array and the bitmask. The item travels as a Parcelable, so the write and read methods must
 * list fields in the same order.
 */
package com.Welrerio.LEDBluetoothV2.COMM.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.UUID;

public class TimerDetailItem implements Parcelable {
    public boolean enabled = true;
    /*
    * years since 2000
    * */
    public int year = 0;
    /*
    * 1-12
    * */
    public int month = 0;
    /*
    * 1-31
    * */
    public int day = 0;
    /*
    * 0-23
    * */
    public int hour = 0;
    /*
    * 0-59
    * */
    public int minute = 0;
    /*
    * 0-59
    * */
    public int second = 0;
    /*
    * bits 1-7: days the timer repeats on, 0 for a one-time timer
    * */
    public byte weekMask = 0;
    /**
     * Action code and its four parameters. setActive(false) sets all five to zero, while
     * setActiveWithDefaults(false) and createAfterMinutesPreset use 0x41 with value4 set to all
     * ones.
     */
    public byte actionType = 0;
    public byte value1 = 0;
    public byte value2 = 0;
    public byte value3 = 0;
    public byte value4 = 0;

    public boolean active;
    /**
     * This field is neither written to nor read from the parcel, so a copy rebuilt from a Parcel
     * always has false here.
     */
    public boolean hasMode;

    /**
     * Every constructed item gets a fresh random UUID, which createFromParcel then overwrites with
     * the stored one.
     */
    public String uuid = "";
    public String name = "";

    public byte extra1 = 0;
    public byte extra2 = 0;
    public byte extra3 = 0;
    public byte extra4 = 0;
    public byte extra5 = 0;
    public byte extra6 = 0;
    public byte extra7 = 0;

    public TimerDetailItem() {
        uuid = UUID.randomUUID().toString();
    }

    public static TimerDetailItem createAfterMinutes(int minutes) {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, minutes);
        // Calendar.add has already rolled over the day, month and year, so 23:50 plus 15 minutes
        // on the last day of a year gives day 1, month 1. Calendar months are 0-based, hence the
        // +1.
        int year = now.get(Calendar.YEAR) - 2000;//2000 ~ 2099
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);


        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);

        TimerDetailItem res = new TimerDetailItem();
        res.year = year;
        res.month = month;
        res.day = day;
        res.hour = hour;
        res.minute = minute;
        res.second = second;
        res.weekMask = 0;
        res.actionType = 0;
        res.active = false;
        return res;
    }

    /**
     * Returns true for an empty array, because no element is false.
     */
    public static boolean allTrue(boolean[] arr) {
        for (boolean b : arr) {
            if (!b) return false;
        }
        return true;
    }

    public static TimerDetailItem createAfterMinutesPreset(int minutes) {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, minutes);
        int year = now.get(Calendar.YEAR) - 2000;//2000 ~ 2099
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);

        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        // Seconds are set to zero here, unlike in createAfterMinutes, so the timer fires at the
        // start of the minute.
        int second = 0;

        TimerDetailItem res = new TimerDetailItem();
        res.year = year;
        res.month = month;
        res.day = day;
        res.hour = hour;
        res.minute = minute;
        res.second = second;
        res.weekMask = 0;
        res.actionType = 0;
        res.active = false;
        res.actionType = (byte) 0x41;
        res.value4 = (byte)0xFF;
        return res;
    }

    /**
     * Also returns true for an empty array, so an empty day array is treated as a one-time timer.
     */
    public static boolean noneTrue(boolean[] arr) {
        for (boolean b : arr) {
            if (b) return false;
        }
        return true;
    }

    /**
     * Array index i maps to bit i+1, and bit 0 is never set. For example, flags true, false, true
     * followed by four false give bits 1 and 3, which is 0x0A. Only the first seven entries land
     * in the byte, since 1 << 8 & 0xFF is 0.
     */
    private byte toWeekMask(boolean[] arr) {
        byte res = 0;
        int idx = 1;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i])
                res |= (byte) (1 << idx & 0xFF);
            idx++;
        }
        return res;
    }

    public void setActionValues(byte actionType, byte value1, byte value2, byte value3, byte value4) {
        this.actionType = actionType;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
    }

    public void setActionValuesWithExtra(byte actionType, byte value1, byte value2, byte value3, byte value4, byte targetMode) {
        this.actionType = actionType;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.extra1 = targetMode;
    }

    public void setTimeOfDay(int hour, int minute) {
        // Keeps the weekdays already stored in weekMask and changes only the time.
        setTimeOfDayOnDays(hour, minute, getWeekDays());
    }

    public void setTimeOfDayOnDays(int hour, int minute, boolean[] days) {
        // No weekday selected means a one-time timer, which needs a full date: the next moment the
        // given hour and minute occur.
        if (noneTrue(days)) {
            Calendar now = Calendar.getInstance();
            Calendar nextDate = Calendar.getInstance();
            nextDate.set(Calendar.HOUR_OF_DAY, hour);
            nextDate.set(Calendar.MINUTE, minute);
            nextDate.set(Calendar.SECOND, 0);
            // A time that is not strictly later than now moves to tomorrow. At 14:30, asking for
            // 09:00 gives tomorrow at 09:00, and asking for 14:30 also gives tomorrow, because
            // seconds are set to zero.
            if (nextDate.getTimeInMillis() <= now.getTimeInMillis())
                nextDate.add(Calendar.DAY_OF_MONTH, 1);

            this.year = nextDate.get(Calendar.YEAR) - 2000;
            this.month = nextDate.get(Calendar.MONTH) + 1;
            this.day = nextDate.get(Calendar.DAY_OF_MONTH);
            this.hour = nextDate.get(Calendar.HOUR_OF_DAY);
            this.minute = nextDate.get(Calendar.MINUTE);
            this.second = nextDate.get(Calendar.SECOND);
        } else {
            boolean everyDay = allTrue(days);
            if (everyDay) {
                //REPEAT BUT IGNORE DATE
                this.year = 0;
                this.month = 0;
                this.day = 0;
                this.hour = hour;
                this.minute = minute;
                this.second = 0;
            } else {
                // A timer that repeats on only some weekdays stores no date either; the day
                // selection lives entirely in weekMask.
                this.year = 0;
                this.month = 0;
                this.day = 0;
                this.hour = hour;
                this.minute = minute;
                this.second = 0;
            }
        }
        // Written last on every path; for a one-time timer the all-false array yields 0.
        this.weekMask = toWeekMask(days);
    }

    public void setActive(boolean isOn) {
        active = isOn;
        // Turning the timer off resets the action code and all four values to zero; turning it on
        // leaves them as they are.
        if (!active) {
            actionType = 0;
            value1 = 0;
            value2 = 0;
            value3 = 0;
            value4 = 0;
        }
    }

    public boolean[] getWeekDays() {
        // Index 0 reads bit 1, up to index 6, which reads bit 7. Bit 7 is the byte's sign bit:
        // (byte) 128.0 is -128, and masking a weekMask that has this bit set also gives -128, so
        // the equality still holds.
        return new boolean[]{
                (byte) (weekMask & (byte) Math.pow(2, 1)) == (byte) Math.pow(2, 1),
                (byte) (weekMask & (byte) Math.pow(2, 2)) == (byte) Math.pow(2, 2),
                (byte) (weekMask & (byte) Math.pow(2, 3)) == (byte) Math.pow(2, 3),
                (byte) (weekMask & (byte) Math.pow(2, 4)) == (byte) Math.pow(2, 4),
                (byte) (weekMask & (byte) Math.pow(2, 5)) == (byte) Math.pow(2, 5),
                (byte) (weekMask & (byte) Math.pow(2, 6)) == (byte) Math.pow(2, 6),
                (byte) (weekMask & (byte) Math.pow(2, 7)) == (byte) Math.pow(2, 7),
        };
    }

    public void setActiveWithDefaults(boolean isOn) {
        active = isOn;
        if (!active) {
            // The off state here stores the same 0x41 code with value4 = -1 (0xFF) that
            // createAfterMinutesPreset uses, instead of clearing to zero.
            actionType = 0x41;
            value1 = 0;
            value2 = 0;
            value3 = 0;
            value4 = (byte) -1;
        }
    }

    public boolean isUpcoming() {
        // Repeating timers always count as upcoming; only a one-time timer is checked against the
        // clock.
        boolean oneTime = noneTrue(getWeekDays());
        if (oneTime) {
            Calendar now = Calendar.getInstance();
            Calendar nextDate = Calendar.getInstance();
            // Reverses the stored encoding: 2000 is added back to the year, and the 1-based month
            // is shifted down, so month 3 becomes Calendar month 2.
            nextDate.set(Calendar.YEAR, year + 2000);
            nextDate.set(Calendar.MONTH, month - 1);
            nextDate.set(Calendar.DAY_OF_MONTH, day);

            nextDate.set(Calendar.HOUR_OF_DAY, hour);
            nextDate.set(Calendar.MINUTE, minute);
            nextDate.set(Calendar.SECOND, second);

            return nextDate.getTimeInMillis() > now.getTimeInMillis();

        } else {
            return true;
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Booleans travel as one byte, 1 or 0. The field order here must match createFromParcel
        // exactly, or every later field is read shifted.
        dest.writeByte((byte) (this.enabled ? 1 : 0));
        dest.writeInt(this.year);
        dest.writeInt(this.month);
        dest.writeInt(this.day);
        dest.writeInt(this.hour);
        dest.writeInt(this.minute);
        dest.writeInt(this.second);
        dest.writeByte(this.weekMask);
        dest.writeByte(this.actionType);
        dest.writeByte(this.value1);
        dest.writeByte(this.value2);
        dest.writeByte(this.value3);
        dest.writeByte(this.value4);
        dest.writeByte((byte) (this.active ? 1 : 0));
        dest.writeString(this.uuid);
        dest.writeString(this.name);

        dest.writeByte(this.extra1);
        dest.writeByte(this.extra2);
        dest.writeByte(this.extra3);
        dest.writeByte(this.extra4);
        dest.writeByte(this.extra5);
        dest.writeByte(this.extra6);
        dest.writeByte(this.extra7);

    }

    public static final Parcelable.Creator<TimerDetailItem> CREATOR = new Parcelable.Creator<TimerDetailItem>() {
        public TimerDetailItem createFromParcel(Parcel in) {

            TimerDetailItem d = new TimerDetailItem();
            d.enabled = in.readByte() != 0;
            d.year = in.readInt();
            d.month = in.readInt();
            d.day =in.readInt();
            d.hour = in.readInt();
            d.minute = in.readInt();
            d.second = in.readInt();
            d.weekMask = in.readByte();
            d.actionType = in.readByte();
            d.value1 = in.readByte();
            d.value2 = in.readByte();
            d.value3 = in.readByte();
            d.value4 = in.readByte();
            d.active = in.readByte() != 0;
            d.uuid = in.readString();
            d.name = in.readString();

            d.extra1 = in.readByte();
            d.extra2 = in.readByte();
            d.extra3 = in.readByte();
            d.extra4 = in.readByte();
            d.extra5 = in.readByte();
            d.extra6 = in.readByte();
            d.extra7 = in.readByte();

            return d;
        }

        public TimerDetailItem[] newArray(int size) {
            return new TimerDetailItem[size];
        }
    };
}
