/*
 * Checks TimerDetailItem's repeat-day mask, the date it picks when no day repeats, and how
 * switching a timer off treats its action values.
 */
package com.Welrerio.LEDBluetoothV2.COMM.Model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

/** The repeat-day mask and the date rules the timer editors rest on. */
public class TimerDetailItemTest {

    @Test
    public void repeatDaysSetTheirBitsAndDropTheDate() {
        TimerDetailItem item = TimerDetailItem.createAfterMinutes(2);
        boolean[] monWed = {true, false, true, false, false, false, false};
        item.setTimeOfDayOnDays(7, 30, monWed);
        // Day index i sets bit i + 1: Monday at index 0 is 0x02 and Wednesday at index 2 is 0x08,
        // together 0x0A.
        assertEquals(0x0A, item.weekMask);
        // Repeat days clear the date that createAfterMinutes filled in.
        assertEquals(0, item.year + item.month + item.day);
        assertArrayEquals(monWed, item.getWeekDays());

        // Sunday is bit 7, the sign bit of the byte.
        boolean[] sunday = {false, false, false, false, false, false, true};
        item.setTimeOfDayOnDays(7, 30, sunday);
        assertEquals((byte) 0x80, item.weekMask);
        assertArrayEquals(sunday, item.getWeekDays());
    }

    @Test
    public void noRepeatDayMeansTheNextTimeThatHourComes() {
        Calendar passed = Calendar.getInstance();
        passed.add(Calendar.MINUTE, -1);
        TimerDetailItem item = new TimerDetailItem();
        // A time one minute past with no repeat days is set for tomorrow, stored as year minus
        // 2000 with a 1-based month.
        item.setTimeOfDayOnDays(passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE), new boolean[7]);
        passed.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(0, item.weekMask);
        assertEquals(passed.get(Calendar.YEAR) - 2000, item.year);
        assertEquals(passed.get(Calendar.MONTH) + 1, item.month);
        assertEquals(passed.get(Calendar.DAY_OF_MONTH), item.day);
        assertTrue(item.isUpcoming());
    }

    @Test
    public void switchingOffClearsOrPresetsTheMode() {
        TimerDetailItem item = new TimerDetailItem();
        item.setActionValues((byte) 0x41, (byte) 1, (byte) 2, (byte) 3, (byte) 4);
        // setActive(false) zeroes the action type and values, while setActiveWithDefaults(false)
        // keeps the type and sets value4 to 0xFF.
        item.setActive(false);
        assertEquals(0, item.actionType + item.value1 + item.value4);
        item.setActiveWithDefaults(false);
        assertEquals(0x41, item.actionType);
        assertEquals((byte) 0xFF, item.value4);
    }
}
