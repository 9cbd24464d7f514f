package com.Welrerio.LEDBluetoothV2.COMM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerListResult;
import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Data.CDTimer;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.ble.LedBleClient;
import com.Welrerio.LEDBluetoothV2.lamp.Lamp;
import com.oblevik.core.BLEPeripheralClientTimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** The BLE jobs as the app drives them through ConnectionManager, against stand-in lamps. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    private ConnectionManager scanFor(Lamp... lamps) throws Exception {
        for (Lamp lamp : lamps) lamp.place();
        ConnectionManager manager = ConnectionManager.init(BluetoothAdapter.getDefaultAdapter(), App.getInstance());
        manager.startScan();
        Lamp.idle(100);
        return manager;
    }

    private static TimerDetailItem timer(int hour, int minute, int red) {
        TimerDetailItem item = new TimerDetailItem();
        item.hour = hour;
        item.minute = minute;
        item.weekMask = 0x3E;
        item.actionType = 0x61;
        item.value1 = (byte) red;
        item.active = true;
        return item;
    }

    @Test
    public void scanFindsLampsByNamePrefixAndPicksTheirClient() throws Exception {
        ConnectionManager manager = scanFor(new Lamp("LEDBLE-7", "AA:00:00:00:00:01", 0x44),
                new Lamp("FluxBlue-2", "AA:00:00:00:00:02", 0x15), new Lamp("Headset", "AA:00:00:00:00:03", 0));
        assertEquals(2, manager.getDeviceInfos().size());
        assertEquals("LEDBLE-7", manager.findDeviceInfo("aa:00:00:00:00:01").getDeviceName());
        assertTrue(manager.getClient("AA:00:00:00:00:01") instanceof LedBleClient);
        assertTrue(manager.getClient("AA:00:00:00:00:02") instanceof BLEPeripheralClientTimer);
    }

    @Test
    public void connectQueryStatusAndSwitchPower() throws Exception {
        Lamp lamp = new Lamp("LEDBLE-7", "AA:00:00:00:00:01", 0x44);
        lamp.red = 0xFF;
        lamp.blue = 0x80;
        lamp.white = 200;
        ConnectionManager manager = scanFor(lamp);
        assertTrue(Lamp.await(() -> manager.connect(lamp.mac)));
        assertEquals(LedDeviceInfo.DeviceState.STATE_CONNECTED, manager.findDeviceInfo(lamp.mac).getState());

        OperationResult<RGBWDeviceStateInfo> state = Lamp.await(() -> BleCommands.queryRgbwState(manager.getClient(lamp.mac), 1000));
        assertEquals(200, state.getCode());
        assertTrue(state.getValue().isPowerOn());
        assertEquals(0xFFFF0080, state.getValue().getColor());
        assertEquals(200, state.getValue().getWarmWhite());
        assertEquals(8, state.getValue().getVersion());

        assertTrue(manager.sendToAll(new String[]{lamp.mac}, LedCommandCodec.buildPowerCommand(false)));
        Lamp.idle(50);
        assertFalse(lamp.power);
        assertTrue(lamp.received(0xCC, 0x24, 0x33));
        assertEquals(200, Lamp.await(() -> BleCommands.toggleDevicePower(manager.getClient(lamp.mac))).getCode());
        Lamp.idle(50);
        assertTrue(lamp.power);
    }

    @Test
    public void timerListWrittenAndReadBack() throws Exception {
        Lamp lamp = new Lamp("LEDBLE-7", "AA:00:00:00:00:01", 0x44);
        ConnectionManager manager = scanFor(lamp);
        assertTrue(Lamp.await(() -> manager.connect(lamp.mac)));
        ArrayList<TimerDetailItem> timers = new ArrayList<>(Arrays.asList(timer(7, 30, 0xFF), timer(22, 5, 0x10)));
        manager.sendDataSplit(new String[]{lamp.mac}, LedCommandCodec.encodeTimers(timers));
        BleCommands.sendCurrentTime(new String[]{lamp.mac});
        Lamp.idle(100);
        assertEquals(87, lamp.timers.length);

        TimerListResult read = Lamp.await(() -> BleCommands.queryTimerSchedule(manager.getClient(lamp.mac), 0x44, 8)).getValue();
        assertEquals(2, read.timers.size());
        assertEquals(22, read.timers.get(1).hour);
        assertEquals(5, read.timers.get(1).minute);
        assertEquals(0x10, read.timers.get(1).value1);
        assertEquals(0x3E, read.timers.get(1).weekMask);
        assertTrue(Math.abs(read.deviceTime.getTimeInMillis() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void timerClientLampPowerAndTimers() throws Exception {
        Lamp lamp = new Lamp("FluxBlue-2", "AA:00:00:00:00:02", 0x15);
        ConnectionManager manager = scanFor(lamp);
        assertTrue(Lamp.await(() -> manager.connect(lamp.mac)));
        Lamp.idle(50);
        assertEquals(LedDeviceInfo.DeviceState.STATE_CONNECTED, manager.findDeviceInfo(lamp.mac).getState());
        BLEPeripheralClientTimer client = (BLEPeripheralClientTimer) manager.getClient(lamp.mac);

        assertEquals(200, Lamp.await(() -> BleCommands.setPower(client, false)).getCode());
        assertFalse(lamp.power);
        assertEquals(200, Lamp.await(() -> BleCommands.togglePower(client)).getCode());
        assertTrue(lamp.power);

        CDTimer timer = new CDTimer();
        timer.setHour(7);
        timer.setMinute(30);
        timer.setEveryDay(true);
        assertEquals(200, Lamp.await(() -> BleCommands.sendTimers(client, new ArrayList<>(Arrays.asList(timer)))).getCode());
        assertArrayEquals(new byte[]{0, 0, 7, 30, -1, -1, -1, -1, 2, 0, 0, 0}, lamp.rfTimers.get(0));
        Calendar clock = Lamp.await(() -> BleCommands.queryDateTime(client)).getValue();
        assertTrue(Math.abs(clock.getTimeInMillis() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void closeClientsClosesOnlyTheGivenOnes() throws Exception {
        Lamp one = new Lamp("LEDBLE-1", "AA:00:00:00:00:01", 0x44);
        Lamp two = new Lamp("LEDBLE-2", "AA:00:00:00:00:02", 0x44);
        ConnectionManager manager = scanFor(one, two);
        assertTrue(Lamp.await(() -> manager.connectAll(new ArrayList<>(Arrays.asList(one.mac, two.mac)))));
        manager.closeClients(Arrays.asList(one.mac));
        Lamp.idle(50);
        assertEquals(Arrays.asList(two.mac), manager.getConnectedExcept(new ArrayList<>()));
    }

    @Test
    public void speakerBulbStateTimersAndRadio() throws Exception {
        Lamp bulb = new Lamp("LEDSpeaker-1", "AA:00:00:00:00:05", 245);
        bulb.volume = 12;
        bulb.soundMode = 2;
        ConnectionManager manager = scanFor(bulb);
        assertTrue(Lamp.await(() -> manager.connect(bulb.mac)));

        RGBCWSpeakerBulbStateInfo state = Lamp.await(() -> BulbCommands.queryStateInfo(manager.getClient(bulb.mac), 1000)).getValue();
        assertEquals(245, state.getDeviceType());
        assertEquals(12, state.getVolume());
        assertEquals(2, state.getSoundMode());

        ArrayList<TimerDetailItem> timers = new ArrayList<>(Arrays.asList(timer(6, 45, 3)));
        manager.sendDataSplit(new String[]{bulb.mac}, BulbCommands.buildTimerCommand(timers));
        Lamp.idle(100);
        TimerListResult read = Lamp.await(() -> BleCommands.queryTimerSchedule(manager.getClient(bulb.mac), 245, 1)).getValue();
        assertEquals(6, read.timers.get(0).hour);
        assertEquals(45, read.timers.get(0).minute);
        assertEquals(3, read.timers.get(0).value1);

        assertTrue(Lamp.await(() -> BulbCommands.sendAndVerify(manager.getClient(bulb.mac), 101700)).getValue());
        assertEquals(101700, (int) Lamp.await(() -> BulbCommands.readInt32Value(manager.getClient(bulb.mac))).getValue());
        bulb.stations = new int[]{98100, 101700};
        assertArrayEquals(bulb.stations, Lamp.await(() -> BulbCommands.readIntValues(manager.getClient(bulb.mac))).getValue());

        final ArrayList<Integer> found = new ArrayList<>();
        FmChannelScanner scanner = new FmChannelScanner(manager.getClient(bulb.mac));
        scanner.setCallback(new FmChannelScanner.ScanCallback() {
            public void onChannelFound(FmChannelScanner s, Integer channel) { }
            public void onProgress(FmChannelScanner s, float progress) { }
            public void onScanFinished(FmChannelScanner s, ArrayList<Integer> channels) { found.addAll(channels); }
            public void onError() { }
        });
        scanner.start();
        Lamp.idle(100);
        assertEquals(Arrays.asList(98100, 101700), found);
    }
}
