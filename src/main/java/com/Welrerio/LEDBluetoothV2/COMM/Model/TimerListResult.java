package com.Welrerio.LEDBluetoothV2.COMM.Model;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A lamp's timer list with the lamp's clock, as one timer query reads them.
 */
public class TimerListResult {
    public ArrayList<TimerDetailItem> timers;
    /**
     * The lamp's own clock at the time of the query, not the phone's.
     */
    public Calendar deviceTime;
}
