package com.Welrerio.LEDBluetoothV2.ble;

import static org.junit.Assert.assertTrue;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.StartApp;
import com.Welrerio.LEDBluetoothV2.lamp.Lamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The widget's power switch: a task connects to each saved lamp on its own and switches it. */
@RunWith(RobolectricTestRunner.class)
public class BleOperatorTest {
    private static LedDeviceInfo saved(Lamp lamp, int chipType) {
        LedDeviceInfo info = new LedDeviceInfo();
        info.setMacAddress(lamp.mac);
        info.setDeviceName(lamp.name);
        info.setVersion(chipType);
        return info;
    }

    @Test
    public void widgetPowerReachesEachLamp() {
        // A FluxBlue name gives Lamp the extra FFF0 and FE00 services. The LEDBLE lamp has only
        // FFE0 and FFE5.
        Lamp led = new Lamp("LEDBLE-9", "AA:00:00:00:00:09", 0x44).place();
        Lamp relay = new Lamp("FluxBlue-3", "AA:00:00:00:00:0A", 0x15).place();
        BleOperator.startOperation(false, new ArrayList<>(Arrays.asList(saved(led, 5), saved(relay, 3))));
        StartApp.until(() -> !led.power && !relay.power);
        StartApp.idle(500); // the task closes each link after a pause
        // Lamp.answer reads a three-byte 0xCC frame whose second byte is not 0x23 as power off.
        assertTrue(led.received(0xCC, 0x24, 0x33));
    }
}
