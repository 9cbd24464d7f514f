/*
 * Encodes bulb settings into fixed-length byte frames, sends read requests over a BLE client and
 * decodes the replies into values, state objects or timer lists. Each frame starts with a head
 * byte and ends with a tail byte; the parsers accept a reply only when its head, tail or length
 * match what they expect. Each request method opens its own BLECommandRequest, sends one or two
 * frames through startRequest with a timeout, and closes it in a finally block, so the request is
 * released even when sending or parsing throws. Outcomes come back in an OperationResult that
 * holds either a value or an error message, and sometimes neither.
 */
package com.Welrerio.LEDBluetoothV2.COMM;

import android.graphics.Color;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.oblevik.core.BLECommandRequest;
import com.oblevik.core.BLEPeripheralClient;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import smb.bytes.ByteConvert;

import java.util.ArrayList;

/** Builds, sends and parses BLE commands for RGBCW speaker bulbs. */
public class BulbCommands {
    // Reads ask with the head of the reply they expect, closed by that head with its nibbles swapped.
    public static final byte[] READ_VALUE_COUNT = {-126, 0, 40};
    public static final byte[] READ_VALUES = {-126, 1, 40};
    public static final byte[] READ_INT32_VALUE = {-122, 0, 104};
    /**
     * Shared by queryStateInfo and readSingleByte; both accept only a three-byte reply that starts
     * with 119.
     */
    public static final byte[] READ_VOLUME = {119, 0, 119};
    public static final byte[] READ_DATA_BLOCK = {116, 0, 71};

    /**
     * Reads a count first and then that many values: a header byte of 5 gives length 5 and an
     * expected reply size of 5 * 4 + 2 = 22 bytes, which is the head byte, four bytes per value
     * and one closing byte. A reply whose head is not -126 leaves the result with neither a value
     * nor an error.
     */
    public static OperationResult<int[]> readIntValues(BLEPeripheralClient connection) {
        OperationResult<int[]> result = new OperationResult<>();
        BLECommandRequest commandRequest = new BLECommandRequest(connection);
        try {
            byte[] header = commandRequest.startRequest(READ_VALUE_COUNT, 8000);
            int length = header[1] & 255;
            byte[] response = commandRequest.startRequest(READ_VALUES, 8000, (length * 4) + 2);
            if (response == null) {
                result.setErrorMessage("Response empty");
            } else if (response[0] == ((byte) 130)) {
                result.setValue(parseIntArray(response, length));
                return result;
            }
        } catch (Exception ex) {
            result.setErrorMessage(ex.getMessage());
        } finally {
            commandRequest.Close();
        }
        return result;
    }

    /**
     * Succeeds only when the reply is exactly three bytes that repeat the sent command's head
     * (-123, written as (byte) 133) and tail (88), with 1 in between. Any other reply is a false
     * value rather than an error.
     */
    public static OperationResult<Boolean> sendAndVerify(BLEPeripheralClient connection, int num) {
        OperationResult<Boolean> result = new OperationResult<>();
        BLECommandRequest commandRequest = new BLECommandRequest(connection);
        try {
            byte[] response = commandRequest.startRequest(buildValueCommand(num), 8000);
            if (response == null) {
                result.setErrorMessage("Response empty");
            } else {
                result.setValue(response.length == 3 && response[0] == ((byte) 133) && response[1] == 1 && response[2] == 88);
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
            result.setErrorMessage(ex.getMessage());
        } finally {
            commandRequest.Close();
        }
        return result;
    }

    /**
     * Returns null unless there are at least 15 bytes, the head is 102 and byte 14 is -103. All
     * single-byte fields are masked to 0..255 except speed.
     */
    public static RGBCWSpeakerBulbStateInfo parseStateInfo(byte[] data) {
        if (data.length < 15) {
            return null;
        }
        RGBCWSpeakerBulbStateInfo bulbStateInfo = null;
        if (data[0] != 102) return bulbStateInfo;
        if (data[14] != -103) return bulbStateInfo;
        bulbStateInfo = new RGBCWSpeakerBulbStateInfo();
        bulbStateInfo.setDeviceType(data[1] & 0xff);
        if (data[2] == 35) {
            bulbStateInfo.setPowerOn(true);
        } else {
            bulbStateInfo.setPowerOn(false);
        }
        // The mode byte is offset by 37, so a raw 38 gives mode index 1 and a raw value below 37
        // gives a negative index.
        int mode = (data[3] & 0xff) - 37;
        bulbStateInfo.setModeIndex(mode);
        // A signed byte is always between -128 and 127, so % 255 leaves it unchanged and the speed
        // is 32 minus the signed byte: raw 1 gives 31, and raw 0xFF (-1) gives 33.
        int value = 32 - data[5] % 255;
        bulbStateInfo.setSpeed(value);
        // Color.rgb packs bytes 6 to 8 into one ARGB int with full alpha.
        value = Color.rgb(data[6] & 0xff, data[7] & 0xff, data[8] & 0xff);
        bulbStateInfo.setColor(value);
        value = data[9] & 0xff;
        bulbStateInfo.setWarmWhite(value);
        value = data[10] & 0xff;
        bulbStateInfo.setVersion(value);
        value = data[11] & 0xff;
        bulbStateInfo.setColdWhite(value);
        // Music counts as on only when byte 12 is exactly 1; any other value turns it off.
        if (data[12] == 1) {
            bulbStateInfo.setMusicOn(true);
        } else {
            bulbStateInfo.setMusicOn(false);
        }
        int musicMode = data[13] & 0xff;
        bulbStateInfo.setMusicMode(musicMode);
        return bulbStateInfo;
    }

    /**
     * The four bytes from ByteConvert.intToBytes are placed in reverse order between head -123 and
     * tail 88. readInt32Value reverses a reply's four middle bytes the same way.
     */
    public static byte[] buildValueCommand(int value) {
        byte[] bytes = ByteConvert.intToBytes(value);
        return new byte[]{-123, bytes[3], bytes[2], bytes[1], bytes[0], 88};
    }

    /**
     * Each int is cut to its low 8 bits by the cast, so 256 becomes 0 and 255 is sent as -1. The
     * mask byte is copied as given.
     */
    public static byte[] buildColorCommand(int red, int green, int blue, int warm, int cold, byte writeMask) {
        byte[] command = new byte[8];
        command[0] = 87;
        command[1] = (byte) red;
        command[2] = (byte) green;
        command[3] = (byte) blue;
        command[4] = (byte) warm;
        command[5] = (byte) cold;
        command[6] = writeMask;
        command[7] = 117;
        return command;
    }

    /**
     * Frame layout is head 35, six 19-byte slots (1 + 6 * 19 = 115 bytes) and two closing bytes at
     * 115 and 116, the same 117-byte layout that parseTimerList reads. The list must hold at most
     * six timers, because a seventh slot would write past index 114 into the closing bytes and
     * then past the end of the array.
     */
    public static byte[] buildTimerCommand(ArrayList<TimerDetailItem> timers) {
        byte[] command = new byte[117];
        command[0] = 35;
        int pos = 1;
        for (TimerDetailItem timer : timers) {
            // A disabled timer is written as 2, not 0. parseTimerList treats only 1 as enabled, so
            // both 0 and 2 read back as disabled.
            command[pos++] = timer.enabled ? (byte) 1 : 2;
            command[pos++] = (byte) timer.year;
            command[pos++] = (byte) timer.month;
            command[pos++] = (byte) timer.day;
            command[pos++] = (byte) timer.hour;
            command[pos++] = (byte) timer.minute;
            command[pos++] = timer.weekMask;
            command[pos++] = timer.actionType;
            command[pos++] = timer.value1;
            command[pos++] = timer.value2;
            command[pos++] = timer.value3;
            command[pos++] = timer.value4;
            command[pos++] = timer.extra1;
            command[pos++] = timer.extra2;
            command[pos++] = timer.extra3;
            command[pos++] = timer.extra4;
            command[pos++] = timer.extra5;
            command[pos++] = timer.extra6;
            command[pos++] = timer.extra7;
        }
        // Remaining of the six timer slots are filled with 19 zero bytes each
        for (int slot = timers.size() + 1; slot <= 6; ++slot) {
            for (int k = 0; k < 19; ++k) {
                command[pos++] = 0;
            }
        }
        command[115] = 0;
        command[116] = 50;
        return command;
    }

    /**
     * The frame is 16 bytes: head 115, the enabled flag as 1 or 0, the thirteen data bytes in
     * order, and tail 55.
     */
    public static byte[] buildModeCommand(boolean enabled, byte data0, byte data1, byte data2, byte data3, byte data4, byte data5, byte data6, byte data7, byte data8, byte data9, byte data10, byte data11, byte data12) {
        byte[] command = new byte[16];
        command[0] = 115;
        if (enabled) {
            command[1] = 1;
        } else {
            command[1] = 0;
        }
        command[2] = data0;
        command[3] = data1;
        command[4] = data2;
        command[5] = data3;
        command[6] = data4;
        command[7] = data5;
        command[8] = data6;
        command[9] = data7;
        command[10] = data8;
        command[11] = data9;
        command[12] = data10;
        command[13] = data11;
        command[14] = data12;
        command[15] = 55;
        return command;
    }

    /**
     * Reading starts at offset 1 to skip the head byte. If the data runs short, the index
     * exception is caught and the array is returned with the values filled so far; later entries
     * stay 0.
     */
    public static int[] parseIntArray(byte[] data, int count) {
        int[] values = new int[count];
        int pos = 1;
        // Each value takes four bytes after the header byte, copied in reverse order
        for (int i = 0; i < count; ++i) {
            try {
                byte[] valueBytes = new byte[4];
                valueBytes[3] = data[pos++];
                valueBytes[2] = data[pos++];
                valueBytes[1] = data[pos++];
                valueBytes[0] = data[pos++];
                values[i] = ByteConvert.bytesToInt(valueBytes);
                continue;
            }
            catch (Exception exception) {
                ThrowableExtension.printStackTrace(exception);
                return values;
            }
        }
        return values;
    }

    public static OperationResult<Integer> readInt32Value(BLEPeripheralClient connection) {
        OperationResult<Integer> result = new OperationResult<>();
        BLECommandRequest commandRequest = new BLECommandRequest(connection);
        try {
            byte[] response = commandRequest.startRequest(READ_INT32_VALUE, 5000);
            // Only a six-byte reply with head -122 and tail 104 is decoded. Every other reply,
            // including a null one, is reported as "Response empty".
            if (response != null && response.length == 6 && response[0] == -122 && response[5] == 104) {
                int value = ByteConvert.bytesToInt(new byte[]{response[4], response[3], response[2], response[1]});
                result.setValue(value);
            } else {
                result.setErrorMessage("Response empty");
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
            result.setErrorMessage(ex.getMessage());
        } finally {
            commandRequest.Close();
        }
        return result;
    }

    /**
     * Sends the status query and parses the reply, then sends READ_VOLUME on the same request
     * after a 200 ms pause. If the volume reply does not match, the state is still returned with
     * its volume left unset.
     */
    public static OperationResult<RGBCWSpeakerBulbStateInfo> queryStateInfo(BLEPeripheralClient connection, int timeOut) {
        OperationResult<RGBCWSpeakerBulbStateInfo> result = new OperationResult<>();
        BLECommandRequest commandRequest = new BLECommandRequest(connection);
        try {
            byte[] response = commandRequest.startRequest(LedCommandCodec.buildStatusQuery(), timeOut);
            RGBCWSpeakerBulbStateInfo bulbStateInfo = parseStateInfo(response);
            if (bulbStateInfo == null) {
                result.setErrorMessage("Response empty");
            } else {
                Thread.sleep(200);
                response = commandRequest.startRequest(READ_VOLUME, timeOut);
                if (response != null
                        && response[0] == 119
                        && response.length == 3) {
                    // The volume is stored as the signed byte, so a raw 200 is passed as -56.
                    // readSingleByte masks the same byte to 0..255.
                    bulbStateInfo.setVolume(response[1]);
                }
                result.setValue(bulbStateInfo);
            }
        } catch (Exception ex) {
            result.setErrorMessage(ex.getMessage());
        } finally {
            commandRequest.Close();
        }
        return result;
    }

    /**
     * Data must hold at least four bytes. Its first four bytes are reversed between head 37 and
     * tail 82, the same head and tail that parseTimerList accepts.
     */
    public static byte[] buildReadCommand(byte[] data) {
        return new byte[]{37, data[3], data[2], data[1], data[0], 82};
    }

    /**
     * A reply with the wrong shape leaves the result with neither a value nor an error.
     */
    public static OperationResult<Integer> readSingleByte(BLEPeripheralClient connection, int timeOut) {
        OperationResult<Integer> result = new OperationResult<>();
        BLECommandRequest commandRequest = new BLECommandRequest(connection);
        try {
            byte[] response = commandRequest.startRequest(READ_VOLUME, timeOut);
            if (response != null
                    && response[0] == 119
                    && response.length == 3) {
                result.setValue(response[1] & 0xff);
            }
        } catch (Exception ex) {
            result.setErrorMessage(ex.getMessage());
        } finally {
            commandRequest.Close();
        }
        return result;
    }

    public static ArrayList<TimerDetailItem> parseTimerList(byte[] data) {
        ArrayList<TimerDetailItem> timers = new ArrayList<>();
        // The data is accepted when it starts with 37 and ends with 82 at index 116, or when it
        // starts with 35 with any closing byte. A 35 head matches the frames that
        // buildTimerCommand produces.
        if (data.length < 117) return null;
        if (!(data[0] == 37
                && data[116] == 82) && data[0] != 35) {
            return null;
        }
        int pos = 1;
        for (int slot = 0; slot < 6; ++slot) {
            TimerDetailItem timer = new TimerDetailItem();
            // Within a slot, pos starts on the enabled byte and each ++pos moves forward one byte,
            // so the last field lands on the slot's 19th byte. The extra ++pos then moves to the
            // next slot: slot 0 covers bytes 1 to 19 and slot 1 starts at 20.
            boolean enabled = data[pos] == 1;
            timer.enabled = enabled;
            timer.year = data[++pos] & 0xff;
            timer.month = data[++pos] & 0xff;
            timer.day = data[++pos] & 0xff;
            timer.hour = data[++pos] & 0xff;
            timer.minute = data[++pos] & 0xff;
            timer.weekMask = data[++pos];
            timer.actionType = data[++pos];
            timer.value1 = data[++pos];
            timer.value2 = data[++pos];
            timer.value3 = data[++pos];
            timer.value4 = data[++pos];
            timer.extra1 = data[++pos];
            timer.extra2 = data[++pos];
            timer.extra3 = data[++pos];
            timer.extra4 = data[++pos];
            timer.extra5 = data[++pos];
            timer.extra6 = data[++pos];
            timer.extra7 = data[++pos];
            ++pos;
            timer.hasMode = timer.actionType != 0;
            // A date field out of range (year 255, month over 12, day over 31, hour over 23,
            // minute over 59) clears every date field and the week mask. The enabled flag and the
            // action and value bytes are kept.
            if (timer.year == 255 || timer.month > 12 || timer.day > 31 || timer.hour > 23 || timer.minute > 59 || timer.second > 59) {
                timer.year = 0;
                timer.weekMask = 0;
                timer.month = 0;
                timer.day = 0;
                timer.hour = 0;
                timer.minute = 0;
                timer.second = 0;
            }
            timers.add(timer);
        }
        return timers;
    }

    public static OperationResult<byte[]> readDataBlock(BLEPeripheralClient connection, int timeOut) {
        OperationResult<byte[]> result = new OperationResult<>();
        BLECommandRequest commandRequest = new BLECommandRequest(connection);
        try {
            byte[] response = commandRequest.startRequest(READ_DATA_BLOCK, timeOut);
            if (response == null) {
                result.setErrorMessage("Response empty");
            } else if (response[0] == 116 && response.length == 16) {
                result.setValue(response);
            } else {
                result.setValue(null);
            }
        } catch (Exception ex) {
            result.setErrorMessage(ex.getMessage());
        } finally {
            commandRequest.Close();
        }
        return result;
    }
}
