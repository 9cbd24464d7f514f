/*
 * Exercises ConnectionManager and the BleCommands helpers against Lamp objects: scanning and
 * client choice by device name, connecting and reading status, and switching power. It also covers
 * timer upload and clock read on a timer client, closing chosen clients, a truncated timer reply,
 * and clients left over when the manager is replaced. Each step waits with StartApp.await or
 * StartApp.idle before checking, and successful commands report code 200.
 */
package com.Welrerio.LEDBluetoothV2.COMM;

import static com.Welrerio.LEDBluetoothV2.lamp.Lamp.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Data.CDTimer;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.StartApp;
import com.Welrerio.LEDBluetoothV2.ble.LedBleClient;
import com.Welrerio.LEDBluetoothV2.lamp.Lamp;
import com.oblevik.core.BLECommandRequest;
import com.oblevik.core.BLEPeripheralClient;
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

    private ConnectionManager scanFor(Lamp... lamps) {
        // Each lamp is placed before init and startScan, and idle(100) lets the scan run before
        // the caller checks its results.
        for (Lamp lamp : lamps) lamp.place();
        ConnectionManager manager = ConnectionManager.init(BluetoothAdapter.getDefaultAdapter(), App.getInstance());
        manager.startScan();
        StartApp.idle(100);
        return manager;
    }

    @Test
    public void scanFindsLampsByNamePrefixAndPicksTheirClient() {
        ConnectionManager manager = scanFor(new Lamp("LEDBLE-7", "AA:00:00:00:00:01", 0x44),
                new Lamp("FluxBlue-2", "AA:00:00:00:00:02", 0x15), new Lamp("Headset", "AA:00:00:00:00:03", 0));
        // Only two of the three devices are kept; the third device's name has no lamp prefix.
        assertEquals(2, manager.getDeviceInfos().size());
        // The lookup gets the address in lower case and still finds the lamp, so matching ignores
        // letter case.
        assertEquals("LEDBLE-7", manager.findDeviceInfo("aa:00:00:00:00:01").getDeviceName());
        // Lamps of the two name families get different client classes.
        assertTrue(manager.getClient("AA:00:00:00:00:01") instanceof LedBleClient);
        assertTrue(manager.getClient("AA:00:00:00:00:02") instanceof BLEPeripheralClientTimer);
    }

    @Test
    public void connectQueryStatusAndSwitchPower() {
        Lamp lamp = new Lamp("LEDBLE-7", "AA:00:00:00:00:01", 0x44);
        lamp.red = 0xFF;
        lamp.blue = 0x80;
        lamp.white = 200;
        ConnectionManager manager = StartApp.connect(lamp);
        assertEquals(LedDeviceInfo.DeviceState.STATE_CONNECTED, manager.findDeviceInfo(lamp.mac).getState());

        OperationResult<RGBWDeviceStateInfo> state = StartApp.await(() -> BleCommands.queryRgbwState(manager.getClient(lamp.mac), 1000));
        assertEquals(200, state.getCode());
        assertTrue(state.getValue().isPowerOn());
        // The lamp's red 0xFF and blue 0x80 come back packed with opaque alpha and green 0 as
        // 0xFFFF0080, and white 200 comes back as warm white.
        assertEquals(0xFFFF0080, state.getValue().getColor());
        assertEquals(200, state.getValue().getWarmWhite());
        assertEquals(8, state.getValue().getVersion());

        assertTrue(manager.sendToAll(new String[]{lamp.mac}, LedCommandCodec.buildPowerCommand(false)));
        // The pause lets the write reach the lamp before its power state and received bytes are
        // checked.
        StartApp.idle(50);
        assertFalse(lamp.power);
        assertTrue(lamp.received(0xCC, 0x24, 0x33));
        // Toggling from off must turn the lamp back on.
        assertEquals(200, StartApp.await(() -> BleCommands.toggleDevicePower(manager.getClient(lamp.mac))).getCode());
        StartApp.idle(50);
        assertTrue(lamp.power);
    }

    @Test
    public void timerClientLampPowerAndTimers() {
        Lamp lamp = new Lamp("FluxBlue-2", "AA:00:00:00:00:02", 0x15);
        ConnectionManager manager = StartApp.connect(lamp);
        StartApp.idle(50);
        assertEquals(LedDeviceInfo.DeviceState.STATE_CONNECTED, manager.findDeviceInfo(lamp.mac).getState());
        BLEPeripheralClientTimer client = (BLEPeripheralClientTimer) manager.getClient(lamp.mac);

        assertEquals(200, StartApp.await(() -> BleCommands.setPower(client, false)).getCode());
        assertFalse(lamp.power);
        // Toggling after setPower(false) must leave the lamp on.
        assertEquals(200, StartApp.await(() -> BleCommands.togglePower(client)).getCode());
        assertTrue(lamp.power);

        CDTimer timer = new CDTimer();
        timer.setHour(7);
        timer.setMinute(30);
        timer.setEveryDay(true);
        assertEquals(200, StartApp.await(() -> BleCommands.sendTimers(client, new ArrayList<>(Arrays.asList(timer)))).getCode());
        // The every-day 7:30 timer becomes the first stored record, with hour and minute in its
        // third and fourth bytes.
        assertArrayEquals(new byte[]{0, 0, 7, 30, -1, -1, -1, -1, 2, 0, 0, 0}, lamp.rfTimers.get(0));
        Calendar clock = StartApp.await(() -> BleCommands.queryDateTime(client)).getValue();
        // The device clock must read within five seconds of the phone's clock.
        assertTrue(Math.abs(clock.getTimeInMillis() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void closeClientsClosesOnlyTheGivenOnes() {
        Lamp one = new Lamp("LEDBLE-1", "AA:00:00:00:00:01", 0x44);
        Lamp two = new Lamp("LEDBLE-2", "AA:00:00:00:00:02", 0x44);
        ConnectionManager manager = scanFor(one, two);
        assertTrue(StartApp.await(() -> manager.connectAll(new ArrayList<>(Arrays.asList(one.mac, two.mac)))));
        // Only the first address is closed, so getConnectedExcept with an empty exclusion list
        // returns just the second.
        manager.closeClients(Arrays.asList(one.mac));
        StartApp.idle(50);
        assertEquals(Arrays.asList(two.mac), manager.getConnectedExcept(new ArrayList<>()));
    }

    @Test
    public void cutTimerReplyIsATimeoutNotAnEmptyList() {
        Lamp lamp = new Lamp("LEDBLE-7", "AA:00:00:00:00:01", 0x44);
        lamp.timers = new byte[40];   // the reply stops 47 bytes short
        BLEPeripheralClient client = StartApp.connect(lamp).getClient(lamp.mac);
        BLECommandRequest request = new BLECommandRequest(client);
        // A request that expects 87 bytes within 500 ms gets only the cut reply and throws
        // IllegalStateException rather than returning what arrived.
        assertThrows(IllegalStateException.class, () -> StartApp.await(() -> request.startRequest(LedCommandCodec.buildModeQuery(), 500, 87)));
        // Both timer queries report code 0 for the cut reply, while the successful commands in
        // these tests report 200.
        assertEquals(0, StartApp.await(() -> BleCommands.queryTimerSchedule(client, lamp.type, lamp.version)).getCode());
        assertEquals(0, StartApp.await(() -> BleCommands.queryTimerScheduleAndTime(client)).getCode());
    }

    @Test
    public void clientsWhenAlreadyConnectedAndAfterClose() {
        Lamp relay = new Lamp("FluxBlue-2", "AA:00:00:00:00:02", 0x15);
        Lamp blue = new Lamp("LEDBlue-3", "AA:00:00:00:00:03", 0x44);
        // This lamp is placed but not connected through the manager; the raw client below connects
        // to it directly.
        Lamp plain = new Lamp("LEDBLE-4", "AA:00:00:00:00:04", 0x44).place();
        ConnectionManager manager = StartApp.connect(relay, blue);
        BLEPeripheralClientTimer timer = (BLEPeripheralClientTimer) manager.getClient(relay.mac);
        BLEPeripheralClient led = manager.getClient(blue.mac);
        BLEPeripheralClient raw = new BLEPeripheralClient(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(plain.mac), false);
        assertTrue(StartApp.await(() -> raw.ConnectSynch(App.getInstance(), 5000)));
        // Asked again while connected, each says so at once.
        assertTrue(StartApp.await(() -> timer.ConnectSynch(App.getInstance(), 1000) && raw.ConnectSynch(App.getInstance(), 1000)));
        raw.sendData(bytes(0xEF, 0x01, 0x77));
        raw.close();
        // The timer client's GATT handle is taken before the manager is replaced, so its closed
        // state can be checked afterwards.
        BluetoothGatt gatt = timer.getBluetoothGatt();
        // A new manager closes the old one's links; closed clients then neither write nor read.
        ConnectionManager.init(BluetoothAdapter.getDefaultAdapter(), App.getInstance());
        StartApp.idle(50);
        assertTrue(shadowOf(gatt).isClosed());
        // No assertion follows: these writes and reads on closed clients pass as long as none of
        // them throws.
        raw.sendData(bytes(0xEF, 0x01, 0x77));
        timer.ReadPowerStateAsync();
        timer.ReadDeviceTimeAsync();
        led.sendData(new byte[53]);
        StartApp.idle(50);
    }
}
