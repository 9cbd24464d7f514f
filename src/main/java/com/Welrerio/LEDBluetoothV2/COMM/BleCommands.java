/*
 * Static helpers, each running one BLE exchange with an LED controller and reporting through
 * OperationResult. A helper stores a value on success, and an error message when a parser returns
 * null ("Response empty") or anything throws. Every helper except the two clock broadcasters wraps
 * the client in a request object and closes it in finally, so early returns and failures still
 * release it. Queries send a LedCommandCodec request and parse the reply into a state, clock or
 * timer list. Power and timer helpers send command sequences with 200 to 300 ms pauses, and all
 * timeouts and sleeps block the calling thread.
 */
package com.Welrerio.LEDBluetoothV2.COMM;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerListResult;
import com.Welrerio.LEDBluetoothV2.Data.CDTimer;
import com.Welrerio.LEDBluetoothV2.Model.ColorTempDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.Welrerio.LEDBluetoothV2.Model.GVXmasDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.oblevik.core.BLECommandRequest;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;
import com.oblevik.core.BLEPowerCommandRequest;
import com.oblevik.core.BLETimerCommandRequest;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class BleCommands {
    /**
     * Same flow as the other state queries, but with a fixed 1500 ms timeout instead of one chosen
     * by the caller.
     */
    public static OperationResult<ColorTempDeviceStateInfo> queryColorTempState(BLEPeripheralClient client) {
        OperationResult<ColorTempDeviceStateInfo> operationResult = new OperationResult();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            ColorTempDeviceStateInfo parseColorTempState = LedCommandCodec.parseColorTempState(request.startRequest(LedCommandCodec.buildStatusQuery(), 1500));
            if (parseColorTempState == null) {
                operationResult.setErrorMessage("Response empty");
            } else {
                operationResult.setValue(parseColorTempState);
            }
        } catch (Exception e) {
            // getMessage can be null for some exceptions, so the stored message can be null.
            operationResult.setErrorMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return operationResult;
    }

    /**
     * The caller picks the timeout; apart from the parser, this matches queryColorTempState.
     */
    public static OperationResult<RGBWDeviceStateInfo> queryRgbwState(BLEPeripheralClient client, int timeout) {
        OperationResult<RGBWDeviceStateInfo> operationResult = new OperationResult();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            RGBWDeviceStateInfo parseRgbwState = LedCommandCodec.parseRgbwState(request.startRequest(LedCommandCodec.buildStatusQuery(), timeout));
            if (parseRgbwState == null) {
                operationResult.setErrorMessage("Response empty");
            } else {
                operationResult.setValue(parseRgbwState);
            }
        } catch (Exception e) {
            operationResult.setErrorMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return operationResult;
    }

    /**
     * Two reads share one request object: first the timer table, then, after a 200 ms pause, the
     * device clock. A failure in the first read returns at once with its error and skips the clock
     * read.
     */
    public static OperationResult<TimerListResult> queryTimerSchedule(BLEPeripheralClient client, int deviceType, int version) {
        OperationResult<TimerListResult> operationResult = new OperationResult();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            ArrayList upcomingTimers = new ArrayList();
            try {
                // Device type and firmware version select the timer response format
                int responseLength = deviceType == 245 ? 117 : 87;
                byte[] response = request.startRequest(LedCommandCodec.buildModeQuery(), 5000, responseLength);
                if (response == null) {
                    operationResult.setErrorMessage("Response empty");
                    return operationResult;
                }
                ArrayList timers;
                // && binds tighter than ||, so each type pairs with its own version cap. Type 21
                // at version 6 uses the checked parser, type 21 at version 7 falls through to
                // parseTimers, and type 68 still uses the checked parser at version 7.
                if (deviceType == 21 && version <= 6 || deviceType == 52 && version <= 6 || deviceType == 68 && version <= 7) {
                    timers = LedCommandCodec.parseTimersChecked(response);
                } else if (deviceType == 245) {
                    timers = BulbCommands.parseTimerList(response);
                } else {
                    timers = LedCommandCodec.parseTimers(response);
                }
                // Only upcoming timers are kept; a null parse leaves the list empty instead of
                // failing.
                if (timers != null) {
                    Iterator it = timers.iterator();
                    while (it.hasNext()) {
                        TimerDetailItem timerDetailItem = (TimerDetailItem) it.next();
                        if (timerDetailItem.isUpcoming()) {
                            upcomingTimers.add(timerDetailItem);
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions from the timer read are reported here. The outer catch covers the
                // pause and the clock read.
                ThrowableExtension.printStackTrace(e);
                operationResult.setErrorMessage(e.getMessage());
                return operationResult;
            }
            Thread.sleep(200);
            // A null clock parse fails the whole call, even though the timers were read.
            Calendar parseDeviceClock = LedCommandCodec.parseDeviceClock(request.startRequest(LedCommandCodec.buildPresetQuery(), 3000));
            if (parseDeviceClock == null) {
                operationResult.setErrorMessage("Response empty");
            } else {
                TimerListResult timerListResult = new TimerListResult();
                timerListResult.timers = upcomingTimers;
                timerListResult.deviceTime = parseDeviceClock;
                operationResult.setValue(timerListResult);
            }
        } catch (Exception e2) {
            operationResult.setErrorMessage(e2.getMessage());
        } finally {
            request.Close();
        }
        return operationResult;
    }

    /**
     * Reads the current power state, sends the IO2 command, waits 200 ms and sends the opposite
     * state. True means the writes went out without an exception; the new state isn't read back.
     */
    public static OperationResult<Boolean> togglePower(BLEPeripheralClientTimer client) {
        OperationResult<Boolean> operationResult = new OperationResult();
        BLEPowerCommandRequest powerRequest = new BLEPowerCommandRequest(client);
        try {
            boolean wasPowerOn = powerRequest.startRequestIsPowerOn();
            powerRequest.sendOpenIO2();
            Thread.sleep(200);
            powerRequest.sendPowerOn(!wasPowerOn);
            operationResult.setValue(true);
        } catch (Exception e) {
            operationResult.setErrorMessage(e.getMessage());
        } finally {
            powerRequest.Close();
        }
        return operationResult;
    }

    /**
     * Unlike togglePower, this doesn't read the state first, and it pauses 300 ms before each of
     * its two writes.
     */
    public static OperationResult<Boolean> setPower(BLEPeripheralClientTimer client, Boolean bool) {
        OperationResult<Boolean> operationResult = new OperationResult();
        BLEPowerCommandRequest powerRequest = new BLEPowerCommandRequest(client);
        try {
            Thread.sleep(300);
            powerRequest.sendOpenIO2();
            Thread.sleep(300);
            powerRequest.sendPowerOn(bool);
            operationResult.setValue(true);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            operationResult.setErrorMessage(e.getMessage());
        } finally {
            powerRequest.Close();
        }
        return operationResult;
    }

    /**
     * Timers go to slots numbered from 0 in list order, and then those slots are enabled. For
     * example, three timers go to slots 0, 1 and 2, followed by sendOpenEventsByIndexs with [0, 1,
     * 2].
     */
    public static OperationResult<Boolean> sendTimers(BLEPeripheralClientTimer client, ArrayList<CDTimer> timers) {
        int slot = 0;
        OperationResult<Boolean> operationResult = new OperationResult();
        BLEPowerCommandRequest powerRequest = new BLEPowerCommandRequest(client);
        BLETimerCommandRequest timerRequest = new BLETimerCommandRequest(client);
        try {
            // Power is read before and after the IO2 command. If it changed, the earlier state is
            // sent again, so the light ends in the state it had before.
            boolean wasPowerOn = powerRequest.startRequestIsPowerOn();
            powerRequest.sendOpenIO2();
            Thread.sleep(200);
            if (wasPowerOn != powerRequest.startRequestIsPowerOn()) {
                powerRequest.sendPowerOn(wasPowerOn);
            }
            ArrayList<Integer> slots = new ArrayList();
            Iterator<CDTimer> it = timers.iterator();
            while (it.hasNext()) {
                CDTimer timer = it.next();
                Thread.sleep(200);
                timerRequest.sendTimerEventByHour(timer.getMinute(), timer.getHour(), timer.getDays(), timer.getAction(), timer.getValue(), timer.getStartValue(), timer.getEndValue(), slot);
                slots.add(slot);
                slot++;
            }
            // Events and ports are enabled only when at least one timer was sent; an empty list
            // still reaches the final time write.
            if (timers.size() > 0) {
                Thread.sleep(200);
                timerRequest.sendOpenEventsByIndexs(slots);
                Thread.sleep(200);
                timerRequest.sendOpenPorts();
            }
            Thread.sleep(200);
            // sendTimingDeviceTime is always the last write, whether or not any timers were sent.
            timerRequest.sendTimingDeviceTime();
            operationResult.setValue(true);
        } catch (Exception e) {
            operationResult.setErrorMessage(e.getMessage());
        } finally {
            powerRequest.Close();
            timerRequest.Close();
        }
        return operationResult;
    }

    /**
     * Builds one seven-byte command from the phone's current time fields and sends it to every
     * listed device id. The year is sent minus 2000, and Calendar's 0-based month plus 1, so March
     * (month 2) goes out as 3. previousDay converts the weekday.
     */
    public static void sendCurrentTime(String[] deviceIds) {
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        Calendar now = Calendar.getInstance();
        connectionManager.sendToAll(deviceIds, LedCommandCodec.buildSevenByteCommand(now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), LedCommandCodec.previousDay(now.get(Calendar.DAY_OF_WEEK))));
    }

    /**
     * Reads the state with the request's default timeout, then after 200 ms sends the opposite
     * power command without waiting for a reply.
     */
    public static OperationResult<Boolean> toggleDevicePower(BLEPeripheralClient client) {
        OperationResult<Boolean> operationResult = new OperationResult();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            DeviceStateInfoBase parseDeviceState = LedCommandCodec.parseDeviceState(request.startRequest(LedCommandCodec.buildStatusQuery()));
            if (parseDeviceState == null) {
                operationResult.setErrorMessage("Response empty");
            } else {
                byte[] buildPowerCommand = LedCommandCodec.buildPowerCommand(!parseDeviceState.isPowerOn());
                Thread.sleep(200);
                request.SendDataNotResponse(buildPowerCommand);
                operationResult.setValue(true);
            }
        } catch (Exception e) {
            operationResult.setErrorMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return operationResult;
    }

    /**
     * Generic form of the state queries: the same status request, parsed by parseDeviceState, with
     * the caller's timeout.
     */
    public static OperationResult<DeviceStateInfoBase> queryDeviceState(BLEPeripheralClient client, int timeout) {
        OperationResult<DeviceStateInfoBase> operationResult = new OperationResult();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            DeviceStateInfoBase parseDeviceState = LedCommandCodec.parseDeviceState(request.startRequest(LedCommandCodec.buildStatusQuery(), timeout));
            if (parseDeviceState == null) {
                operationResult.setErrorMessage("Response empty");
            } else {
                operationResult.setValue(parseDeviceState);
            }
        } catch (Exception e) {
            operationResult.setErrorMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return operationResult;
    }

    /**
     * Uses the timer request's own date-time query instead of a LedCommandCodec request.
     */
    public static OperationResult<Calendar> queryDateTime(BLEPeripheralClientTimer client) {
        OperationResult<Calendar> operationResult = new OperationResult();
        BLETimerCommandRequest timerRequest = new BLETimerCommandRequest(client);
        try {
            Calendar startRequestDateTime = timerRequest.startRequestDateTime();
            if (startRequestDateTime == null) {
                operationResult.setErrorMessage("Response empty");
            } else {
                operationResult.setValue(startRequestDateTime);
            }
        } catch (Exception e) {
            operationResult.setErrorMessage(e.getMessage());
        } finally {
            timerRequest.Close();
        }
        return operationResult;
    }

    public static void sendCurrentTimeAdjusted(String[] deviceIds) {
        Calendar now = Calendar.getInstance();
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        int year = now.get(Calendar.YEAR) - 2000;
        int monthOfYear = now.get(Calendar.MONTH) + 1;
        // This is the only difference from sendCurrentTime: month 12 is sent as 1, while months 1
        // to 11 pass unchanged. So December (Calendar month 11, plus 1 gives 12) goes out as 1,
        // and November as 11.
        int month = monthOfYear == 12 ? 1 : monthOfYear;
        connectionManager.sendToAll(deviceIds, LedCommandCodec.buildSevenByteCommand(year, month, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), LedCommandCodec.previousDay(now.get(Calendar.DAY_OF_WEEK))));
    }

    /**
     * The same preset request as the clock step of queryTimerSchedule, but with the default
     * timeout.
     */
    public static OperationResult<Calendar> queryDeviceTime(BLEPeripheralClient client) {
        OperationResult<Calendar> operationResult = new OperationResult();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            Calendar parseDeviceClock = LedCommandCodec.parseDeviceClock(request.startRequest(LedCommandCodec.buildPresetQuery()));
            if (parseDeviceClock == null) {
                operationResult.setErrorMessage("Response empty");
            } else {
                operationResult.setValue(parseDeviceClock);
            }
        } catch (Exception e) {
            operationResult.setErrorMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return operationResult;
    }

    public static OperationResult<GVXmasDeviceStateInfo> queryGvXmasState(BLEPeripheralClient client, int timeout) {
        OperationResult<GVXmasDeviceStateInfo> operationResult = new OperationResult();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            GVXmasDeviceStateInfo parseXmasState = LedCommandCodec.parseXmasState(request.startRequest(LedCommandCodec.buildStatusQuery(), timeout));
            if (parseXmasState == null) {
                operationResult.setErrorMessage("Response empty");
            } else {
                operationResult.setValue(parseXmasState);
            }
        } catch (Exception e) {
            operationResult.setErrorMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return operationResult;
    }

    /**
     * Same two-step flow as queryTimerSchedule, but with no type or version branching. It always
     * expects 87 bytes and uses parseTimersAdjusted for the table and parseTimerClock for the
     * clock.
     */
    public static OperationResult<TimerListResult> queryTimerScheduleAndTime(BLEPeripheralClient client) {
        OperationResult<TimerListResult> operationResult = new OperationResult();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            ArrayList upcomingTimers = new ArrayList();
            try {
                byte[] response = request.startRequest(LedCommandCodec.buildModeQuery(), 5000, 87);
                if (response == null) {
                    operationResult.setErrorMessage("Response empty");
                    return operationResult;
                }
                ArrayList parseTimersAdjusted = LedCommandCodec.parseTimersAdjusted(response);
                if (parseTimersAdjusted != null) {
                    Iterator it = parseTimersAdjusted.iterator();
                    while (it.hasNext()) {
                        TimerDetailItem timerDetailItem = (TimerDetailItem) it.next();
                        if (timerDetailItem.isUpcoming()) {
                            upcomingTimers.add(timerDetailItem);
                        }
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                operationResult.setErrorMessage(e.getMessage());
                return operationResult;
            }
            Thread.sleep(200);
            Calendar parseTimerClock = LedCommandCodec.parseTimerClock(request.startRequest(LedCommandCodec.buildPresetQuery(), 3000));
            if (parseTimerClock == null) {
                operationResult.setErrorMessage("Response empty");
            } else {
                TimerListResult timerListResult = new TimerListResult();
                timerListResult.timers = upcomingTimers;
                timerListResult.deviceTime = parseTimerClock;
                operationResult.setValue(timerListResult);
            }
        } catch (Exception e2) {
            operationResult.setErrorMessage(e2.getMessage());
        } finally {
            request.Close();
        }
        return operationResult;
    }

    public static OperationResult<WiringStruct> queryWiringStruct(BLEPeripheralClient client, int timeout) {
        OperationResult<WiringStruct> operationResult = new OperationResult();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            // The reply is read by position: byte 1 becomes toPin and byte 2 becomes fromPin. The
            // & 255 turns each signed byte into 0 to 255, so a byte of -1 gives 255. A reply
            // shorter than three bytes throws an index error, which becomes the error message.
            byte[] startRequest = request.startRequest(new byte[]{-30, 1, 119}, timeout);
            if (startRequest == null) {
                operationResult.setErrorMessage("Response empty");
            } else {
                WiringStruct wiringStruct = new WiringStruct();
                wiringStruct.toPin = startRequest[1] & 255;
                wiringStruct.fromPin = startRequest[2] & 255;
                operationResult.setValue(wiringStruct);
            }
        } catch (Exception e) {
            operationResult.setErrorMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return operationResult;
    }
}
