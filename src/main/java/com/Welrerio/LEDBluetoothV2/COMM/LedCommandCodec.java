/*
 * Static builders turn colour, mode, speed, power, clock and timer values into fixed-layout byte
 * frames, and static parsers check a reply's marker bytes and turn it into a state, clock or timer
 * object, returning null when the markers do not match. No method keeps state between calls, so
 * they may be used in any order. Several command frames share a shape: bytes opened by 86 and
 * closed by -86, opened by 120 and closed by -18, or opened by -69 and closed by 68, with each int
 * argument narrowed to a byte by a plain cast. Timer lists travel as an 87-byte block of six
 * 14-byte slots, which the encode and parse methods write and read in the same field order.
 */
package com.Welrerio.LEDBluetoothV2.COMM;

import android.graphics.Color;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Model.ColorTempDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.Welrerio.LEDBluetoothV2.Model.GVXmasDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Codec for LED device protocol (byte-level command builders and response parsers).
 */
public class LedCommandCodec {

    /**
     * Adds the first count bytes as unsigned values and keeps only the low 8 bits of the sum; for
     * example 49 + 255 = 304 wraps to 48. When data holds fewer than count - 1 bytes it returns 0
     * without summing.
     */
    private static byte checksum(byte[] data, int count) {
        if (data.length < count - 1) return 0;
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += data[i] & 255;
        }
        return (byte) sum;
    }

    /**
     * Accepts two reply shapes that both start with 102: one with -103 at index 11, from which
     * type, power, running and version are read, and one with -103 at index 14, from which running
     * is not read. Byte 2 equal to 35 means powered on and byte 4 equal to 33 means running, and
     * any other value counts as off or stopped. A reply shorter than 12 bytes, or with other
     * markers, gives null.
     */
    public static DeviceStateInfoBase parseDeviceState(byte[] raw) {
        if (raw.length < 12) return null;
        if (raw[0] == 102 && raw[11] == -103) {
            DeviceStateInfoBase deviceStateInfo = new DeviceStateInfoBase();
            deviceStateInfo.setDeviceType(raw[1] & 255);
            if (raw[2] == 35) {
                deviceStateInfo.setPowerOn(true);
            } else {
                deviceStateInfo.setPowerOn(false);
            }
            if (raw[4] == 33) {
                deviceStateInfo.setRunning(true);
            } else {
                deviceStateInfo.setRunning(false);
            }
            deviceStateInfo.setVersion(raw[10] & 255);
            return deviceStateInfo;
        } else if (raw[0] == 102 && raw.length > 14 && raw[14] == -103) {
            DeviceStateInfoBase deviceStateInfo = new DeviceStateInfoBase();
            deviceStateInfo.setDeviceType(raw[1] & 255);
            if (raw[2] == 35) {
                deviceStateInfo.setPowerOn(true);
            } else {
                deviceStateInfo.setPowerOn(false);
            }
            deviceStateInfo.setVersion(raw[10] & 255);
            return deviceStateInfo;
        } else {
            return null;
        }
    }

    public static byte[] buildStatusQuery() {
        return new byte[]{-17, 1, 119};
    }

    /**
     * Puts mode at byte 4 with zeros in bytes 1 to 3 and 15 at byte 5; buildModeCommandAlt returns
     * exactly the same bytes.
     */
    public static byte[] buildModeCommand(int mode) {
        return new byte[]{86, 0, 0, 0, (byte) mode, 15, -86};
    }

    public static byte[] buildPairCommand(int first, int second) {
        return new byte[]{86, (byte) first, (byte) second, -86};
    }

    /**
     * Six-byte frame with byte 4 fixed at 0. A value above 127 is kept as the same bit pattern in
     * a signed byte, so 200 is stored as -56.
     */
    public static byte[] buildTripleCommand(int red, int green, int blue) {
        return new byte[]{86, (byte) red, (byte) green, (byte) blue, 0, -86};
    }

    /**
     * Eight bytes: 49, the four values, two zeros, then the checksum of bytes 0 to 6 in the last
     * place. With 255, 0, 0, 0 the sum is 49 + 255 = 304, so byte 7 becomes 48.
     */
    public static byte[] buildChecksummedCommand(int red, int green, int blue, int white) {
        byte[] data = new byte[8];
        data[0] = 49;
        data[1] = (byte) red;
        data[2] = (byte) green;
        data[3] = (byte) blue;
        data[4] = (byte) white;
        data[5] = 0;
        data[6] = 0;
        // count is length - 1 so the checksum slot itself, still 0 at this point, is left out of
        // the sum.
        data[7] = checksum(data, data.length - 1);
        return data;
    }

    /**
     * The caller supplies byte 5; buildFourParamCommand is the same frame with 90 there, and
     * buildTailedAltCommand uses 120 and -18 as the end bytes instead of 86 and -86.
     */
    public static byte[] buildTailedCommand(int red, int green, int blue, int white, byte tail) {
        return new byte[]{86, (byte) red, (byte) green, (byte) blue, (byte) white, tail, -86};
    }

    /**
     * Returns 11 bytes: 16 and 20, then the seven values in order, then 0 and 1. Each value keeps
     * only its low 8 bits, so a value of 300 would be sent as 44.
     */
    public static byte[] buildSevenByteCommand(int year, int month, int day, int hour, int minute, int second, int dayOfWeek) {
        return new byte[]{16, 20, (byte) year, (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second, (byte) dayOfWeek, 0, 1};
    }

    /**
     * Writes 35, then one 14-byte slot per timer in list order, pads up to six slots, and ends
     * with 0 and 50, giving 1 + 6 × 14 + 2 = 87 bytes. A slot holds the enabled flag (-16 on, 15
     * off), year, month, day, hour, minute, second, weekMask, actionType, value1 to value4, and
     * the active flag with the same on and off bytes. More than six timers run past the array and
     * throw ArrayIndexOutOfBoundsException; an empty list gives six padding slots.
     */
    public static byte[] encodeTimers(ArrayList<TimerDetailItem> timers) {
        byte[] data = new byte[87];
        data[0] = 35;
        int pos = 1;
        Iterator<TimerDetailItem> it = timers.iterator();
        while (it.hasNext()) {
            TimerDetailItem t = it.next();
            int pos2 = pos + 1;
            data[pos] = t.enabled ? (byte) -16 : (byte) 15;
            int pos3 = pos2 + 1;
            data[pos2] = (byte) t.year;
            int pos4 = pos3 + 1;
            data[pos3] = (byte) t.month;
            int pos5 = pos4 + 1;
            data[pos4] = (byte) t.day;
            int pos6 = pos5 + 1;
            data[pos5] = (byte) t.hour;
            int pos7 = pos6 + 1;
            data[pos6] = (byte) t.minute;
            int pos8 = pos7 + 1;
            data[pos7] = (byte) t.second;
            int pos9 = pos8 + 1;
            data[pos8] = t.weekMask;
            int pos10 = pos9 + 1;
            data[pos9] = t.actionType;
            int pos11 = pos10 + 1;
            data[pos10] = t.value1;
            int pos12 = pos11 + 1;
            data[pos11] = t.value2;
            int pos13 = pos12 + 1;
            data[pos12] = t.value3;
            int pos14 = pos13 + 1;
            data[pos13] = t.value4;
            pos = pos14 + 1;
            data[pos14] = t.active ? (byte) -16 : (byte) 15;
        }
        int pos15 = pos;
        // Unused timer slots are filled with disabled, zeroed entries
        for (int i = timers.size() + 1; i <= 6; i++) {
            // The loop runs 6 - size times, so two timers leave slots 3 to 6 padded; each padding
            // slot is the off flag 15 followed by 13 zeros.
            data[pos15] = 15;
            int pos16 = pos15 + 1;
            data[pos16] = 0;
            int pos17 = pos16 + 1;
            data[pos17] = 0;
            int pos18 = pos17 + 1;
            data[pos18] = 0;
            int pos19 = pos18 + 1;
            data[pos19] = 0;
            int pos20 = pos19 + 1;
            data[pos20] = 0;
            int pos21 = pos20 + 1;
            data[pos21] = 0;
            int pos22 = pos21 + 1;
            data[pos22] = 0;
            int pos23 = pos22 + 1;
            data[pos23] = 0;
            int pos24 = pos23 + 1;
            data[pos24] = 0;
            int pos25 = pos24 + 1;
            data[pos25] = 0;
            int pos26 = pos25 + 1;
            data[pos26] = 0;
            int pos27 = pos26 + 1;
            data[pos27] = 0;
            int pos28 = pos27 + 1;
            data[pos28] = 0;
            pos15 = pos28 + 1;
        }
        // With at most six timers pos15 is 85 here, so the two trailing bytes fill indexes 85 and
        // 86.
        data[pos15] = 0;
        data[pos15 + 1] = 50;
        return data;
    }

    /**
     * 35 for on matches the byte that the parse methods read from index 2 as powered on.
     */
    public static byte[] buildPowerCommand(boolean on) {
        byte[] data = new byte[3];
        data[0] = -52;
        if (on) {
            data[1] = 35;
        } else {
            data[1] = 36;
        }
        data[2] = 51;
        return data;
    }

    /**
     * Packs 16 colours as red, green, blue triples into bytes 1 to 48, then brightness at 49, mode
     * at 50 and two fixed end bytes; colors needs at least 16 entries or the read throws. A colour
     * with alpha 0 is written as 1, 2, 3 instead of its channels. Brightness is stored as 31 -
     * level, so level 0 sends 31 and level 31 sends 0.
     */
    public static byte[] buildColorFrame(int[] colors, int level, int mode) {
        int brightness = 31 - level;
        byte[] data = new byte[53];
        data[0] = -103;
        int pos = 1;
        for (int i = 0; i < 16; i++) {
            int color = colors[i];
            if (Color.alpha(color) == 0) {
                int pos2 = pos + 1;
                data[pos] = 1;
                int pos3 = pos2 + 1;
                data[pos2] = 2;
                data[pos3] = 3;
                pos = pos3 + 1;
            } else {
                int pos4 = pos + 1;
                data[pos] = (byte) Color.red(color);
                int pos5 = pos4 + 1;
                data[pos4] = (byte) Color.green(color);
                data[pos5] = (byte) Color.blue(color);
                pos = pos5 + 1;
            }
        }
        data[49] = (byte) brightness;
        // Any mode other than the three named ones falls back to 58, the same byte as
        // MODE_GRADUAL.
        if (mode == com.Welrerio.LEDBluetoothV2.Data.EffectDataLoader.MODE_GRADUAL) {
            data[50] = 58;
        } else if (mode == com.Welrerio.LEDBluetoothV2.Data.EffectDataLoader.MODE_JUMP) {
            data[50] = 59;
        } else if (mode == com.Welrerio.LEDBluetoothV2.Data.EffectDataLoader.MODE_STROBE) {
            data[50] = 60;
        } else {
            data[50] = 58;
        }
        data[51] = -1;
        data[52] = 102;
        return data;
    }

    /**
     * Same marker checks as the first form in parseDeviceState; in addition, byte 3 is kept as the
     * mode code and unsigned byte 5 as the raw speed.
     */
    public static GVXmasDeviceStateInfo parseXmasState(byte[] raw) {
        if (raw.length < 12) return null;
        if (raw[0] != 102 || raw[11] != -103) return null;
        GVXmasDeviceStateInfo deviceStateInfo = new GVXmasDeviceStateInfo();
        deviceStateInfo.setDeviceType(raw[1] & 255);
        if (raw[2] == 35) {
            deviceStateInfo.setPowerOn(true);
        } else {
            deviceStateInfo.setPowerOn(false);
        }
        deviceStateInfo.setModeCode(raw[3]);
        if (raw[4] == 33) {
            deviceStateInfo.setRunning(true);
        } else {
            deviceStateInfo.setRunning(false);
        }
        deviceStateInfo.setRawSpeed(raw[5] & 255);
        deviceStateInfo.setVersion(raw[10]);
        return deviceStateInfo;
    }

    public static byte[] buildPresetQuery() {
        return new byte[]{18, 26, 27, 33};
    }

    /**
     * Same 87-byte layout as encodeTimers except that month 12 is written as 1; other months pass
     * through, so 11 stays 11. parseTimersAdjusted and parseTimerClock turn a received 1 back into
     * 12 when the phone's current month is December.
     */
    public static byte[] encodeTimersAlt(ArrayList<TimerDetailItem> timers) {
        byte[] data = new byte[87];
        data[0] = 35;
        int pos = 1;
        Iterator<TimerDetailItem> it = timers.iterator();
        while (it.hasNext()) {
            TimerDetailItem t = it.next();
            int pos2 = pos + 1;
            data[pos] = t.enabled ? (byte) -16 : (byte) 15;
            int pos3 = pos2 + 1;
            data[pos2] = (byte) t.year;
            if (t.month == 12) {
                data[pos3] = 1;
            } else {
                data[pos3] = (byte) t.month;
            }
            int pos4 = pos3 + 1;
            int pos5 = pos4 + 1;
            data[pos4] = (byte) t.day;
            int pos6 = pos5 + 1;
            data[pos5] = (byte) t.hour;
            int pos7 = pos6 + 1;
            data[pos6] = (byte) t.minute;
            int pos8 = pos7 + 1;
            data[pos7] = (byte) t.second;
            int pos9 = pos8 + 1;
            data[pos8] = t.weekMask;
            int pos10 = pos9 + 1;
            data[pos9] = t.actionType;
            int pos11 = pos10 + 1;
            data[pos10] = t.value1;
            int pos12 = pos11 + 1;
            data[pos11] = t.value2;
            int pos13 = pos12 + 1;
            data[pos12] = t.value3;
            int pos14 = pos13 + 1;
            data[pos13] = t.value4;
            pos = pos14 + 1;
            data[pos14] = t.active ? (byte) -16 : (byte) 15;
        }
        int pos15 = pos;
        // Unused timer slots are filled with disabled, zeroed entries
        for (int i = timers.size() + 1; i <= 6; i++) {
            data[pos15] = 15;
            int pos16 = pos15 + 1;
            data[pos16] = 0;
            int pos17 = pos16 + 1;
            data[pos17] = 0;
            int pos18 = pos17 + 1;
            data[pos18] = 0;
            int pos19 = pos18 + 1;
            data[pos19] = 0;
            int pos20 = pos19 + 1;
            data[pos20] = 0;
            int pos21 = pos20 + 1;
            data[pos21] = 0;
            int pos22 = pos21 + 1;
            data[pos22] = 0;
            int pos23 = pos22 + 1;
            data[pos23] = 0;
            int pos24 = pos23 + 1;
            data[pos24] = 0;
            int pos25 = pos24 + 1;
            data[pos25] = 0;
            int pos26 = pos25 + 1;
            data[pos26] = 0;
            int pos27 = pos26 + 1;
            data[pos27] = 0;
            int pos28 = pos27 + 1;
            data[pos28] = 0;
            pos15 = pos28 + 1;
        }
        data[pos15] = 0;
        data[pos15 + 1] = 50;
        return data;
    }

    public static byte[] buildSingleParamCommand(int value) {
        return new byte[]{86, (byte) value, -86};
    }

    /**
     * Sends speed inverted against 31, so speed 1 goes out as 30 and speed 31 as 0;
     * buildModeSpeedCommand uses the same -69 and 68 frame but sends speed as given.
     */
    public static byte[] buildInvertedPairCommand(int mode, int speed) {
        return new byte[]{-69, (byte) mode, (byte) (31 - speed), 68};
    }

    public static byte[] buildSixByteCommand(int red, int green, int blue) {
        return new byte[]{120, (byte) red, (byte) green, (byte) blue, 0, -18};
    }

    public static byte[] buildFourParamCommand(int red, int green, int blue, int white) {
        return new byte[]{86, (byte) red, (byte) green, (byte) blue, (byte) white, 90, -86};
    }

    public static byte[] buildTailedAltCommand(int red, int green, int blue, int white, byte tail) {
        return new byte[]{120, (byte) red, (byte) green, (byte) blue, (byte) white, tail, -18};
    }

    /**
     * Identical to buildColorFrame except that byte 49 is the brightness argument unchanged
     * instead of 31 - level.
     */
    public static byte[] buildColorFrameAlt(int[] colors, int brightness, int mode) {
        byte[] data = new byte[53];
        data[0] = -103;
        int pos = 1;
        for (int i = 0; i < 16; i++) {
            int color = colors[i];
            if (Color.alpha(color) == 0) {
                int pos2 = pos + 1;
                data[pos] = 1;
                int pos3 = pos2 + 1;
                data[pos2] = 2;
                data[pos3] = 3;
                pos = pos3 + 1;
            } else {
                int pos4 = pos + 1;
                data[pos] = (byte) Color.red(color);
                int pos5 = pos4 + 1;
                data[pos4] = (byte) Color.green(color);
                data[pos5] = (byte) Color.blue(color);
                pos = pos5 + 1;
            }
        }
        data[49] = (byte) brightness;
        if (mode == com.Welrerio.LEDBluetoothV2.Data.EffectDataLoader.MODE_GRADUAL) {
            data[50] = 58;
        } else if (mode == com.Welrerio.LEDBluetoothV2.Data.EffectDataLoader.MODE_JUMP) {
            data[50] = 59;
        } else if (mode == com.Welrerio.LEDBluetoothV2.Data.EffectDataLoader.MODE_STROBE) {
            data[50] = 60;
        } else {
            data[50] = 58;
        }
        data[51] = -1;
        data[52] = 102;
        return data;
    }

    public static byte[] buildModeQuery() {
        return new byte[]{36, 42, 43, 66};
    }

    /**
     * Reads power from byte 2, mode index as unsigned byte 3 minus 37 (37 gives 0, 40 gives 3),
     * running from byte 4, speed as 32 minus byte 5 (1 gives 31), colour from bytes 6 to 8, white
     * from byte 9 and version from byte 10. The device type is set to 20 instead of being read
     * from byte 1.
     */
    public static RGBWDeviceStateInfo parseRgbwState(byte[] raw) {
        if (raw.length < 12) return null;
        if (raw[0] != 102 || raw[11] != -103) return null;
        RGBWDeviceStateInfo deviceStateInfo = new RGBWDeviceStateInfo();
        if (raw[2] == 35) {
            deviceStateInfo.setPowerOn(true);
        } else {
            deviceStateInfo.setPowerOn(false);
        }
        deviceStateInfo.setModeIndex((raw[3] & 255) - 37);
        if (raw[4] == 33) {
            deviceStateInfo.setRunning(true);
        } else {
            deviceStateInfo.setRunning(false);
        }
        deviceStateInfo.setSpeed(32 - (raw[5] % 255));
        deviceStateInfo.setColor(Color.rgb(raw[6] & 255, raw[7] & 255, raw[8] & 255));
        deviceStateInfo.setWhite(raw[9] & 255);
        deviceStateInfo.setDeviceType(20);
        deviceStateInfo.setVersion(raw[10]);
        return deviceStateInfo;
    }

    /**
     * Steps a day number in the range 1 to 7 back by one and wraps 1 to 7; for example 3 gives 2.
     */
    public static int previousDay(int day) { return day == 1 ? 7 : day - 1; }

    public static byte[] buildModeSpeedCommand(int mode, int speed) {
        return new byte[]{-69, (byte) mode, (byte) speed, 68};
    }

    /**
     * Returns the same bytes as buildDefaultCommand: byte 4 fixed at 0 and byte 5 at -16.
     */
    public static byte[] buildLevelCommand(int red, int green, int blue) {
        return new byte[]{86, (byte) red, (byte) green, (byte) blue, 0, -16, -86};
    }

    /**
     * Byte 3 selects modeType: 58 gives 0, 74 gives 1, 60 gives 2, 76 gives 3, and any other value
     * gives -1. Speed is 32 minus unsigned byte 5, so 31 gives 1; warm and cool levels come from
     * bytes 6 and 7, and the version is read from byte 9 instead of byte 10 as in the other
     * parsers.
     */
    public static ColorTempDeviceStateInfo parseColorTempState(byte[] raw) {
        if (raw.length < 12 || raw[0] != 102 || raw[11] != -103) return null;
        ColorTempDeviceStateInfo colorTempDeviceStateInfo = new ColorTempDeviceStateInfo();
        if (raw[2] == 35) {
            colorTempDeviceStateInfo.setPowerOn(true);
        } else {
            colorTempDeviceStateInfo.setPowerOn(false);
        }
        if (raw[3] == 58) {
            colorTempDeviceStateInfo.setModeType(0);
        } else if (raw[3] == 74) {
            colorTempDeviceStateInfo.setModeType(1);
        } else if (raw[3] == 60) {
            colorTempDeviceStateInfo.setModeType(2);
        } else if (raw[3] == 76) {
            colorTempDeviceStateInfo.setModeType(3);
        } else {
            colorTempDeviceStateInfo.setModeType(-1);
        }
        if (raw[4] == 33) {
            colorTempDeviceStateInfo.setRunning(true);
        } else {
            colorTempDeviceStateInfo.setRunning(false);
        }
        colorTempDeviceStateInfo.setSpeed(32 - (raw[5] & 255));
        colorTempDeviceStateInfo.setWarmLevel(raw[6] & 255);
        colorTempDeviceStateInfo.setCoolLevel(raw[7] & 255);
        colorTempDeviceStateInfo.setVersion(raw[9] & 255);
        colorTempDeviceStateInfo.setDeviceType(raw[1] & 255);
        return colorTempDeviceStateInfo;
    }

    public static byte[] buildModeCommandAlt(int mode) {
        return new byte[]{86, 0, 0, 0, (byte) mode, 15, -86};
    }

    /**
     * Returns the same bytes as buildEighteenCommand.
     */
    public static byte[] buildSixteenCommand(int red, int green, int blue) {
        return new byte[]{120, (byte) red, (byte) green, (byte) blue, 0, -16, -18};
    }

    /**
     * Requires 19 at byte 0 and 49 at byte 10, so raw must hold at least 11 bytes or the index
     * throws. Bytes 2 to 7 are the year offset from 2000, a 1-based month, day, hour, minute and
     * second; month byte 3 becomes Calendar.MONTH 2 because Calendar months start at 0. Fields
     * that are not set, such as milliseconds, keep the phone's current values from
     * Calendar.getInstance().
     */
    public static Calendar parseDeviceClock(byte[] raw) {
        if (raw[0] != 19 || raw[10] != 49) return null;
        int year = raw[2] & 255;
        int month = raw[3] & 255;
        int day = raw[4] & 255;
        int hour = raw[5] & 255;
        int minute = raw[6] & 255;
        int second = raw[7] & 255;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year + 2000);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        return calendar;
    }

    public static byte[] buildDefaultCommand(int red, int green, int blue) {
        return new byte[]{86, (byte) red, (byte) green, (byte) blue, 0, -16, -86};
    }

    /**
     * Like parseDeviceClock, but a month byte of 1 is read as December when the phone's current
     * month is December, undoing the 12-to-1 substitution made by encodeTimersAlt; the year byte
     * is used unchanged in that case.
     */
    public static Calendar parseTimerClock(byte[] raw) {
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        if (raw[0] != 19 || raw[10] != 49) return null;
        int year = raw[2] & 255;
        int month = raw[3] & 255;
        int day = raw[4] & 255;
        int hour = raw[5] & 255;
        int minute = raw[6] & 255;
        int second = raw[7] & 255;
        int adjMonth = (month == 1 && currentMonth == 12) ? 12 : month;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year + 2000);
        calendar.set(Calendar.MONTH, adjMonth - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        return calendar;
    }

    public static byte[] buildEighteenCommand(int red, int green, int blue) {
        return new byte[]{120, (byte) red, (byte) green, (byte) blue, 0, -16, -18};
    }

    /**
     * Requires 37 at byte 0 and 82 at byte 86, so raw needs at least 87 bytes; other markers give
     * null, and a shorter array throws. Reads six 14-byte slots in the order encodeTimers writes
     * them, and a flag byte counts as on only when it equals -16.
     */
    public static ArrayList<TimerDetailItem> parseTimers(byte[] raw) {
        ArrayList<TimerDetailItem> items = new ArrayList<>();
        if (raw[0] != 37 || raw[86] != 82) return null;
        int pos = 1;
        for (int i = 0; i < 6; i++) {
            TimerDetailItem item = new TimerDetailItem();
            int pos2 = pos + 1;
            item.enabled = raw[pos] == -16;
            int pos3 = pos2 + 1;
            item.year = raw[pos2] & 255;
            int pos4 = pos3 + 1;
            item.month = raw[pos3] & 255;
            int pos5 = pos4 + 1;
            item.day = raw[pos4] & 255;
            int pos6 = pos5 + 1;
            item.hour = raw[pos5] & 255;
            int pos7 = pos6 + 1;
            item.minute = raw[pos6] & 255;
            int pos8 = pos7 + 1;
            item.second = raw[pos7] & 255;
            int pos9 = pos8 + 1;
            item.weekMask = raw[pos8];
            int pos10 = pos9 + 1;
            item.actionType = raw[pos9];
            int pos11 = pos10 + 1;
            item.value1 = raw[pos10];
            int pos12 = pos11 + 1;
            item.value2 = raw[pos11];
            int pos13 = pos12 + 1;
            item.value3 = raw[pos12];
            int pos14 = pos13 + 1;
            item.value4 = raw[pos13];
            int pos15 = pos14 + 1;
            item.active = raw[pos14] == -16;
            pos = pos15;
            // A slot with year byte 255 or an out-of-range month, day, hour, minute or second has
            // its date, time and weekMask reset to 0, but keeps its flags, actionType and values;
            // hour 24, for example, triggers the reset, while month 0 or day 0 does not.
            if (item.year == 255 || item.month > 12 || item.day > 31 || item.hour > 23 || item.minute > 59 || item.second > 59) {
                item.weekMask = 0;
                item.year = 0;
                item.month = 0;
                item.day = 0;
                item.hour = 0;
                item.minute = 0;
                item.second = 0;
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Same parsing as parseTimers, with one extra case in which a slot is reset.
     */
    public static ArrayList<TimerDetailItem> parseTimersChecked(byte[] raw) {
        ArrayList<TimerDetailItem> items = new ArrayList<>();
        if (raw[0] != 37 || raw[86] != 82) return null;
        int pos = 1;
        for (int i = 0; i < 6; i++) {
            TimerDetailItem item = new TimerDetailItem();
            int pos2 = pos + 1;
            item.enabled = raw[pos] == -16;
            int pos3 = pos2 + 1;
            item.year = raw[pos2] & 255;
            int pos4 = pos3 + 1;
            item.month = raw[pos3] & 255;
            int pos5 = pos4 + 1;
            item.day = raw[pos4] & 255;
            int pos6 = pos5 + 1;
            item.hour = raw[pos5] & 255;
            int pos7 = pos6 + 1;
            item.minute = raw[pos6] & 255;
            int pos8 = pos7 + 1;
            item.second = raw[pos7] & 255;
            int pos9 = pos8 + 1;
            item.weekMask = raw[pos8];
            int pos10 = pos9 + 1;
            item.actionType = raw[pos9];
            int pos11 = pos10 + 1;
            item.value1 = raw[pos10];
            int pos12 = pos11 + 1;
            item.value2 = raw[pos11];
            int pos13 = pos12 + 1;
            item.value3 = raw[pos12];
            int pos14 = pos13 + 1;
            item.value4 = raw[pos13];
            int pos15 = pos14 + 1;
            item.active = raw[pos14] == -16;
            pos = pos15;
            // Also clears the slot when it holds one specific fixed disabled entry
            if (item.year == 255 || item.month > 12 || item.day > 31 || item.hour > 23 || item.minute > 59 || item.second > 59 || (!item.enabled && item.hour == 13 && item.minute == 1 && item.actionType == 65 && item.year == 0 && item.month == 0 && item.day == 0 && item.second == 30 && item.value1 == -1 && item.value2 == 0 && item.value3 == -128 && item.value4 == 0 && item.weekMask == 126)) {
                item.weekMask = 0;
                item.year = 0;
                item.month = 0;
                item.day = 0;
                item.hour = 0;
                item.minute = 0;
                item.second = 0;
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Same as parseTimers, but applies the December month mapping of parseTimerClock to each slot
     * before the range check, so a 1 read in December becomes 12 and still passes the month test.
     */
    public static ArrayList<TimerDetailItem> parseTimersAdjusted(byte[] raw) {
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        ArrayList<TimerDetailItem> items = new ArrayList<>();
        if (raw[0] != 37 || raw[86] != 82) return null;
        int pos = 1;
        for (int i = 0; i < 6; i++) {
            TimerDetailItem item = new TimerDetailItem();
            int pos2 = pos + 1;
            item.enabled = raw[pos] == -16;
            int pos3 = pos2 + 1;
            item.year = raw[pos2] & 255;
            int pos4 = pos3 + 1;
            item.month = raw[pos3] & 255;
            if (item.month == 1 && currentMonth == 12) {
                item.month = 12;
            }
            int pos5 = pos4 + 1;
            item.day = raw[pos4] & 255;
            int pos6 = pos5 + 1;
            item.hour = raw[pos5] & 255;
            int pos7 = pos6 + 1;
            item.minute = raw[pos6] & 255;
            int pos8 = pos7 + 1;
            item.second = raw[pos7] & 255;
            int pos9 = pos8 + 1;
            item.weekMask = raw[pos8];
            int pos10 = pos9 + 1;
            item.actionType = raw[pos9];
            int pos11 = pos10 + 1;
            item.value1 = raw[pos10];
            int pos12 = pos11 + 1;
            item.value2 = raw[pos11];
            int pos13 = pos12 + 1;
            item.value3 = raw[pos12];
            int pos14 = pos13 + 1;
            item.value4 = raw[pos13];
            int pos15 = pos14 + 1;
            item.active = raw[pos14] == -16;
            pos = pos15;
            if (item.year == 255 || item.month > 12 || item.day > 31 || item.hour > 23 || item.minute > 59 || item.second > 59) {
                item.weekMask = 0;
                item.year = 0;
                item.month = 0;
                item.day = 0;
                item.hour = 0;
                item.minute = 0;
                item.second = 0;
            }
            items.add(item);
        }
        return items;
    }

}
