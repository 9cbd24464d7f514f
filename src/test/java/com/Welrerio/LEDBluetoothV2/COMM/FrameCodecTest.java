/*
 * Checks LedCommandCodec, BulbCommands and BLETimerCommandRequest as pure byte transforms, with no
 * connection. It covers status replies of several device families, the clock command and its
 * reply, timer frames encoded and read back, the checksummed colour frame and the timer client's
 * records. Every input is a fixed byte array, so each expected value can be traced byte by byte.
 */
package com.Welrerio.LEDBluetoothV2.COMM;

import static com.Welrerio.LEDBluetoothV2.lamp.Lamp.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.Welrerio.LEDBluetoothV2.Model.GVXmasDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.oblevik.core.BLETimerCommandRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** The frame rules the job tests do not reach: the parsers' other branches, dated and older-firmware timers, the checksummed frame. */
@RunWith(RobolectricTestRunner.class)
public class FrameCodecTest {

    @Test
    public void statusRepliesParsedByEachFamily() {
        // Byte 1 becomes the device type and byte 10 the version, and with 0x24 in byte 2 the lamp
        // reads as off.
        DeviceStateInfoBase base = LedCommandCodec.parseDeviceState(bytes(0x66, 0x54, 0x24, 0x25, 0x21, 1, 0, 0, 0, 0, 9, 0x99));
        assertEquals(0x54, base.getDeviceType());
        assertFalse(base.isPowerOn());
        assertEquals(9, base.getVersion());
        // A 15-byte reply is accepted as well.
        assertEquals(0xF5, LedCommandCodec.parseDeviceState(bytes(0x66, 0xF5, 0x23, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0x99)).getDeviceType());
        // A wrong first byte here, or a wrong last byte on the next line, makes the parser return
        // null.
        assertNull(LedCommandCodec.parseDeviceState(bytes(0x67, 0x54, 0x24, 0x25, 0x21, 1, 0, 0, 0, 0, 9, 0x99)));
        assertNull(LedCommandCodec.parseDeviceState(bytes(0x66, 0x54, 0x24, 0x25, 0x21, 1, 0, 0, 0, 0, 9, 0)));
        // Three bytes are too few for the colour-temperature parser.
        assertNull(LedCommandCodec.parseColorTempState(bytes(0x66, 0x02, 0x23)));

        GVXmasDeviceStateInfo xmas = LedCommandCodec.parseXmasState(bytes(0x66, 0xE1, 0x23, 0x2A, 0x21, 200, 0, 0, 0, 0, 2, 0x99));
        // 0xE1 is 225. Mode comes from byte 3 and speed from byte 5, and 0x23 in byte 2 reads as
        // power on.
        assertEquals(225, xmas.getDeviceType());
        assertEquals(0x2A, xmas.getMode());
        assertEquals(200, xmas.getSpeed());
        assertTrue(xmas.getPower());

        // Colour comes from bytes 6 to 8, warm white from byte 9 and the state from byte 13.
        RGBCWSpeakerBulbStateInfo bulb = BulbCommands.parseStateInfo(bytes(0x66, 0xF5, 0x23, 0x26, 0, 22, 1, 2, 3, 150, 5, 60, 1, 3, 0x99));
        assertEquals(Color.rgb(1, 2, 3), bulb.getColor());
        assertEquals(150, bulb.getWarmWhite());
        assertTrue(bulb.isRhythmOn());
        assertEquals(3, bulb.getState());
    }

    @Test
    public void clockFrameAndReply() {
        // The seven arguments follow the two header bytes in order, and 0 and 1 close the frame.
        assertArrayEquals(bytes(0x10, 0x14, 24, 3, 15, 13, 45, 30, 5, 0, 1), LedCommandCodec.buildSevenByteCommand(24, 3, 15, 13, 45, 30, 5));
        assertEquals(7, LedCommandCodec.previousDay(Calendar.SUNDAY));
        // The reply's two-digit year 24 becomes 2024, and month 3 becomes Calendar.MARCH, whose
        // value is 2.
        Calendar c = LedCommandCodec.parseDeviceClock(bytes(0x13, 0x14, 24, 3, 15, 13, 45, 30, 5, 0, 0x31));
        assertEquals(2024, c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(13, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, c.get(Calendar.MINUTE));
    }

    @Test
    public void timerSlotsRoundTrip() {
        TimerDetailItem item = new TimerDetailItem();
        item.year = 24;
        item.month = 12;
        item.day = 31;
        item.hour = 7;
        item.minute = 30;
        item.weekMask = 0;
        item.actionType = 0x61;
        item.value3 = (byte) 0x80;
        item.active = false;
        byte[] frame = LedCommandCodec.encodeTimers(new ArrayList<>(Arrays.asList(item)));
        assertEquals(87, frame.length);
        assertEquals(0x23, frame[0]);
        // One item still fills a fixed 87-byte frame between a 0x23 head and a 0x32 tail.
        assertEquals(0x32, frame[86]);
        // Swapping the head and tail to 0x25 and 0x52 gives the written frame the shape
        // parseTimers reads.
        frame[0] = 0x25;
        frame[86] = 0x52;
        assertNull(BulbCommands.parseTimerList(frame));   // an LED lamp's read, 30 bytes short of a bulb's
        TimerDetailItem back = LedCommandCodec.parseTimers(frame).get(0);
        assertEquals(12, back.month);
        assertEquals(31, back.day);
        assertEquals((byte) 0x80, back.value3);
        assertFalse(back.active);
        // Slot 1 held no item, so it comes back not enabled.
        assertFalse(LedCommandCodec.parseTimers(frame).get(1).enabled);
        // The older firmware family writes December as month 1.
        assertEquals(1, LedCommandCodec.encodeTimersAlt(new ArrayList<>(Arrays.asList(item)))[3]);

        byte[] bulbFrame = BulbCommands.buildTimerCommand(new ArrayList<>(Arrays.asList(item)));
        // The bulb frame is 117 bytes, 30 more than the LED one.
        assertEquals(117, bulbFrame.length);
        TimerDetailItem bulbBack = BulbCommands.parseTimerList(bulbFrame).get(0);
        assertEquals(7, bulbBack.hour);
        assertEquals(0x61, bulbBack.actionType);
        // hasMode is set on the item read back from the bulb frame.
        assertTrue(bulbBack.hasMode);
    }

    @Test
    public void checksummedColourFrame() {
        // The last byte is the low byte of the sum of the others: 0x31 + 0x10 + 0x20 + 0x30 + 0x40
        // = 0xD1.
        assertArrayEquals(bytes(0x31, 0x10, 0x20, 0x30, 0x40, 0, 0, 0xD1), LedCommandCodec.buildChecksummedCommand(0x10, 0x20, 0x30, 0x40));
    }

    @Test
    public void timerClientRecords() {
        // Argument order and byte order differ: 30 lands in byte 3, 7 in byte 2, 6 in byte 4 and 5
        // in byte 5, and 2024 appears nowhere.
        assertArrayEquals(bytes(3, 0, 7, 30, 6, 5, 0xFF, 0xFF, 2, 0, 0, 0),
                BLETimerCommandRequest.getCommandDataForEveryDayEvent(3, 30, 7, 2024, 5, 6, true, false));
        assertArrayEquals(bytes(2, 5, 0, 0, 0), BLETimerCommandRequest.getCommandDataForOpenEvents(new ArrayList<>(Arrays.asList(0, 2))));
        Calendar now = BLETimerCommandRequest.getTimeByData(BLETimerCommandRequest.getCommandDataForSetCurrentTime());
        // Encoding the current time and decoding it back must land within two seconds of now, and
        // three bytes decode to null.
        assertTrue(Math.abs(now.getTimeInMillis() - System.currentTimeMillis()) < 2000);
        assertNull(BLETimerCommandRequest.getTimeByData(bytes(1, 2, 3)));
    }
}
