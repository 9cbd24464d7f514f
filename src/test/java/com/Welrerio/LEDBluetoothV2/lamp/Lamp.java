package com.Welrerio.LEDBluetoothV2.lamp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.Welrerio.LEDBluetoothV2.StartApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in lamp (test scope): a BLE LED light under Robolectric's Bluetooth shadows. It
 * advertises its name and MAC, accepts connections, offers FFE0/FFE4 (notify) and FFE5/FFE9
 * (write), and for timer-type names FFF0 (relay power) and FE00 (clock, timers) too. It records
 * every frame written to it, follows the power, colour, CCT, clock, timer and sound frames, and answers
 * the queries from its own state in the layouts the app's parsers read. Answers and callbacks
 * arrive later on the main thread, as a radio's would.
 *
 * <pre>
 * Lamp lamp = new Lamp("LEDBLE-1", "AA:BB:CC:DD:EE:01", 0x44).place();
 * StartApp.connect(lamp);                                    // the app connects it
 * lamp.frames(); lamp.received(0xCC, 0x24, 0x33);            // what it got
 * byte[] frame = lamp.sent(0x56, () -> button.performClick()); // what an action sent
 * lamp.power = false; lamp.setClock(c); lamp.stations = ...;  // set its state (public fields)
 * </pre>
 * A new lamp's clock starts at 2000-01-01 00:00, as a lamp's does after power-up.
 */
public class Lamp {
    /**
     * uuid() puts each short id into the Bluetooth base UUID,
     * 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    public static final UUID NOTIFY_SERVICE = uuid("ffe0"), NOTIFY = uuid("ffe4");
    public static final UUID WRITE_SERVICE = uuid("ffe5"), WRITE = uuid("ffe9");
    public static final UUID POWER_SERVICE = uuid("fff0"), POWER_ENABLE = uuid("fff1"),
            POWER_WRITE = uuid("fff2"), POWER_READ = uuid("fff3");
    public static final UUID TIMER_SERVICE = uuid("fe00"), TIME = uuid("fe01"), TIMER_DATA = uuid("fe03"),
            TIMER_EVENTS = uuid("fe05"), TIMER_PORTS = uuid("fe06");
    /**
     * 2902 is the standard client characteristic configuration descriptor, which is written to
     * switch notifications on.
     */
    static final UUID CLIENT_CONFIG = uuid("2902");
    /** For {@link #sent} and {@link #quiet}: a frame with any head byte. */
    public static final int ANY = -1;

    public final String name;
    public final String mac;
    public final int type;

    // The lamp's state; tests may set it.
    public boolean power = true;
    /** white and cold are the warm and cool white levels (a CCT lamp's two channels). */
    public int red, green, blue, white, cold;
    public int mode = 0x25, speed = 0x10, version = 8;
    public int volume = 7, soundMode;
    public int frequency = 98100;
    public int[] stations = {};
    public int toPin = 1, fromPin = 2;
    /** The clock runs from 2000-01-01 00:00 when the lamp is made, as after a power-up, until set. */
    private long clockBase = new GregorianCalendar(2000, 0, 1).getTimeInMillis();
    private long clockSetAt = System.currentTimeMillis();
    /** The timer slots as last written (a whole 0x23 frame), or null. */
    public byte[] timers;
    /** Timer-client event records by index, as written to FE03. */
    public final Map<Integer, byte[]> rfTimers = new HashMap<>();

    /**
     * The list is synchronized, and frames() and lastFrame() read it under its lock, so a reader
     * never iterates while written() appends.
     */
    private final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
    private final List<BluetoothGattService> services = new ArrayList<>();
    /**
     * A 0x23 or 0x99 frame that is still shorter than its full length, held until the rest of its
     * packets arrive.
     */
    private byte[] partial;

    public Lamp(String name, String mac, int type) {
        this.name = name;
        this.mac = mac;
        this.type = type;
        services.add(service(NOTIFY_SERVICE, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ));
        services.add(service(WRITE_SERVICE, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        // Only names starting FluxBlue or LEDnet get the power and timer services. attach() checks
        // for POWER_READ to tell which kind it has.
        if (name.startsWith("FluxBlue") || name.startsWith("LEDnet")) {
            int rw = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ;
            services.add(service(POWER_SERVICE, POWER_ENABLE, rw, POWER_WRITE, rw, POWER_READ, rw));
            services.add(service(TIMER_SERVICE, TIME, rw, TIMER_DATA, rw, TIMER_EVENTS, rw, TIMER_PORTS, rw));
        }
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * The arguments alternate UUID and Integer properties. An odd count or a wrong type throws.
     * Every characteristic gets a 2902 descriptor, so notifications can be enabled on any of them.
     */
    private static BluetoothGattService service(UUID id, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 2) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) characteristics[i], (Integer) characteristics[i + 1], 0);
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, 0));
            service.addCharacteristic(c);
        }
        return service;
    }

    public Calendar clock() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(clockBase + System.currentTimeMillis() - clockSetAt);
        return c;
    }

    public void setClock(Calendar c) {
        clockBase = c.getTimeInMillis();
        clockSetAt = System.currentTimeMillis();
    }

    /**
     * Gives null when no service has the characteristic, for example POWER_READ on a lamp without
     * a timer-type name.
     */
    private BluetoothGattCharacteristic characteristic(UUID id) {
        for (BluetoothGattService s : services) {
            if (s.getCharacteristic(id) != null) return s.getCharacteristic(id);
        }
        return null;
    }

    /**
     * Turns the phone's Bluetooth on with its permissions granted, and puts the lamp in range: the
     * next scan reports it, and connections to its MAC reach it.
     */
    public Lamp place() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return this;
    }

    /** Every frame written to the lamp, in order (long frames sent in packets are joined). */
    public List<byte[]> frames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    public byte[] lastFrame() {
        synchronized (frames) {
            return frames.isEmpty() ? null : frames.get(frames.size() - 1);
        }
    }

    /** Whether the lamp received exactly these bytes as one frame. */
    public boolean received(int... bytes) {
        byte[] want = bytes(bytes);
        for (byte[] frame : frames()) {
            if (Arrays.equals(frame, want)) return true;
        }
        return false;
    }

    /**
     * The last frame with this head byte (ANY: any frame) that the lamp got after the action, or
     * null: waits for the first (20 s at most), then lets the rest of the action's frames arrive.
     */
    public byte[] sent(int head, Runnable action) {
        // Frames already recorded are skipped, so only those caused by the action count. After the
        // first match, 300 ms more lets trailing frames in, so the result can be a later frame
        // than the one awaited.
        int before = frames().size();
        action.run();
        if (StartApp.within(20000, () -> last(head, before) != null)) StartApp.idle(300);
        return last(head, before);
    }

    /** Whether the lamp got no frame with this head byte (ANY: no frame) in the 300 ms after the action. */
    public boolean quiet(int head, Runnable action) {
        int before = frames().size();
        action.run();
        StartApp.idle(300);
        return last(head, before) == null;
    }

    private byte[] last(int head, int from) {
        List<byte[]> all = frames();
        byte[] last = null;
        for (byte[] frame : all.subList(from, all.size())) {
            // The head byte is compared unsigned (0 to 255), so ANY (-1) can never match a real
            // head by accident.
            if (head == ANY || u(frame[0]) == head) last = frame;
        }
        return last;
    }

    private void attach(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BluetoothGattService s : services) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) shadow.allowCharacteristicNotification(c);
        }
        // NOTIFY starts empty. POWER_READ and TIME start from the lamp's state at connect time and
        // are refreshed on every read in Link.
        characteristic(NOTIFY).setValue(new byte[0]);
        if (characteristic(POWER_READ) != null) {
            characteristic(POWER_READ).setValue(new byte[]{(byte) (power ? 0x3F : 0)});
            characteristic(TIME).setValue(timeBytes());
        }
        // The app's callback is wrapped so its writes pass through Link before the app hears of
        // them.
        shadow.setGattCallback(new Link(gatt, shadow.getGattCallback()));
        // The lamp accepts the connection a moment later, unless the app's connect() already did.
        new Handler(Looper.getMainLooper()).post(() -> {
            // The check keeps the connection event from firing a second time when the app already
            // connected or closed the link.
            if (!shadow.isConnected() && !shadow.isClosed()) shadow.notifyConnection(mac);
        });
    }

    /** The app's side of one connection: what it writes reaches the lamp, the rest is passed on. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Handler main = new Handler(Looper.getMainLooper());

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Each event is re-posted to the main looper, so the app gets it later rather than
            // inside its own call.
            main.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            main.post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            main.post(() -> {
                // The app reads the value in this callback: it is the lamp's state at that moment.
                if (c.getUuid().equals(TIME)) c.setValue(timeBytes());
                if (c.getUuid().equals(POWER_READ)) c.setValue(new byte[]{(byte) (power ? 0x3F : 0)});
                app.onCharacteristicRead(g, c, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The value is cloned now, because the characteristic is shared and the app's next
            // setValue replaces it. The frame is recorded before the posted write callback reaches
            // the app.
            byte[] value = c.getValue().clone();
            main.post(() -> app.onCharacteristicWrite(g, c, status));
            written(this, c.getUuid(), value);
        }

        void send(byte[] reply) {
            main.post(() -> {
                BluetoothGattCharacteristic notify = characteristic(NOTIFY);
                // Replies go out as 20-byte notifications, all from one posted task so their order
                // holds. An 87-byte timer reply arrives as 20, 20, 20, 20 and 7 bytes.
                for (int i = 0; i < reply.length; i += 20) {
                    notify.setValue(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20)));
                    app.onCharacteristicChanged(gatt, notify);
                }
            });
        }
    }

    private synchronized void written(Link link, UUID to, byte[] value) {
        // Writes to the power and timer characteristics are recorded whole and get no reply.
        if (!to.equals(WRITE)) {
            frames.add(value);
            timerClientWrite(to, value);
            return;
        }
        if (partial != null) {
            byte[] joined = Arrays.copyOf(partial, partial.length + value.length);
            System.arraycopy(value, 0, joined, partial.length, value.length);
            value = joined;
        }
        // A 0x23 frame needs 87 bytes (117 for type 245) and a 0x99 frame needs 53. Any other head
        // needs 0, so it is taken at once. An 87-byte frame is held at 20, 40, 60 and 80 bytes and
        // recorded at 87. While a partial frame is held, every packet is appended to it, whatever
        // its head.
        int expected = value[0] == 0x23 ? (type == 245 ? 117 : 87) : value[0] == (byte) 0x99 ? 53 : 0;
        if (value.length < expected) {
            partial = value;
            return;
        }
        partial = null;
        frames.add(value);
        byte[] reply = answer(value);
        if (reply != null) link.send(reply);
        // Scan replies follow the answer, each sent as its own notification.
        for (int[] station : scanReplies(value)) link.send(bytes(station));
    }

    private static int u(byte b) {
        return b & 0xff;
    }

    /** The values as a frame's bytes. */
    public static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    /** Follows a command frame and returns the reply a query gets, or null. */
    private byte[] answer(byte[] f) {
        int head = u(f[0]);
        int n = f.length;
        if (head == 0xEF && n == 3) return status();
        if (head == 0x12 && n == 4) {
            Calendar clock = clock();
            // The year is sent minus 2000 and the month from 1. (DAY_OF_WEEK + 5) % 7 + 1 numbers
            // the weekdays Monday 1 to Sunday 7: Sunday (1) gives 7, Monday (2) gives 1.
            return bytes(0x13, 0x14, clock.get(Calendar.YEAR) - 2000, clock.get(Calendar.MONTH) + 1, clock.get(Calendar.DAY_OF_MONTH),
                    clock.get(Calendar.HOUR_OF_DAY), clock.get(Calendar.MINUTE), clock.get(Calendar.SECOND),
                    (clock.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, 0, 0x31);
        }
        if (head == 0x24 && n == 4) {
            // With no timers written yet, the reply is all zeros at full length. The head and the
            // last byte are rewritten even in a stored frame.
            byte[] reply = timers == null ? new byte[type == 245 ? 117 : 87] : timers.clone();
            reply[0] = 0x25;
            reply[reply.length - 1] = 0x52;
            return reply;
        }
        if (head == 0x23) timers = f.clone();
        if (head == 0x10 && n == 11) {
            setClock(new GregorianCalendar(2000 + u(f[2]), u(f[3]) - 1, u(f[4]), u(f[5]), u(f[6]), u(f[7])));
        }
        // Only 0x23 as the second byte turns power on; any other value turns it off.
        if (head == 0xCC && n == 3) power = f[1] == 0x23;
        // Seven-byte 0x56 frames are told apart by byte 5: 0xF0 sets RGB, 0x0F sets the warm white
        // from byte 4.
        if (head == 0x56 && n == 7 && u(f[5]) == 0xF0) setRgb(f);
        if (head == 0x56 && n == 7 && u(f[5]) == 0x0F) white = u(f[4]);
        if (head == 0x56 && n == 4) {
            white = u(f[1]);
            cold = u(f[2]);
        }
        if (head == 0x78 && n == 6) setRgb(f);
        if (head == 0x31 && n == 8) {
            setRgb(f);
            white = u(f[4]);
        }
        if (head == 0x57 && n == 8) {
            setRgb(f);
            white = u(f[4]);
            cold = u(f[5]);
        }
        if (head == 0xBB && n == 4) {
            mode = u(f[1]);
            speed = u(f[2]);
        }
        if (head == 0xE2 && n == 3) return bytes(0xE2, toPin, fromPin, 0x2E);
        if (head == 0x22 && n == 4) {
            toPin = u(f[1]);
            fromPin = u(f[2]);
        }
        if (head == 0x76 && n == 3) volume = u(f[1]);
        if (head == 0x77 && n == 3) return bytes(0x77, volume, 0x77);
        // soundMode is 0, 2 or 3. status() reports 1 for any non-zero mode.
        if (head == 0x72 && n == 3) soundMode = f[1] == 1 ? 2 : 0;
        if (head == 0x89 && n == 3) soundMode = 2;
        if (head == 0x75 && n == 3) soundMode = 3;
        if (head == 0x85 && n == 6) {
            // The frequency is big-endian in bytes 1 to 4: 98100 is 00 01 7F 34.
            frequency = (u(f[1]) << 24) | (u(f[2]) << 16) | (u(f[3]) << 8) | u(f[4]);
            return bytes(0x85, 1, 0x58);
        }
        if (head == 0x86 && n == 3) return intFrame(0x86, 0x68, frequency);
        // A zero second byte asks for the station count. Any other value returns every station.
        if (head == 0x82 && n == 3 && f[1] == 0) return bytes(0x82, stations.length, 0x28);
        if (head == 0x82 && n == 3) return intFrame(0x82, 0x28, stations);
        return null;
    }

    /** The FM channel scan ("83 01 38") is answered by a frame per station, its progress, and the end. */
    private List<int[]> scanReplies(byte[] f) {
        List<int[]> out = new ArrayList<>();
        if (u(f[0]) != 0x83 || f.length != 3) return out;
        for (int i = 0; i < stations.length; i++) {
            int v = stations[i];
            // bytes() keeps each int's low 8 bits, so the shifts give big-endian bytes. Progress
            // is integer percent: with 3 stations it reads 33, 66, 100. With no stations, only the
            // end frame is sent.
            out.add(new int[]{0x86, v >> 24, v >> 16, v >> 8, v, 0x68});
            out.add(new int[]{0x83, (i + 1) * 100 / stations.length, 0x38});
        }
        out.add(new int[]{0x82, 0, 0x28});
        return out;
    }

    private void setRgb(byte[] f) {
        red = u(f[1]);
        green = u(f[2]);
        blue = u(f[3]);
    }

    private static byte[] intFrame(int head, int tail, int... values) {
        // Each value takes 4 bytes between the head and the tail, so 3 stations give a 14-byte
        // frame.
        byte[] out = new byte[values.length * 4 + 2];
        out[0] = (byte) head;
        for (int i = 0; i < values.length; i++) {
            for (int k = 0; k < 4; k++) out[1 + i * 4 + k] = (byte) (values[i] >> (24 - 8 * k));
        }
        out[out.length - 1] = (byte) tail;
        return out;
    }

    /** The status reply; a CCT lamp's has warm and cool where the others have red and green, its version in 9 and 10. */
    private byte[] status() {
        // CCT types get a 12-byte reply, type 245 a 15-byte reply, and all others a 12-byte reply.
        if (type == 0x02 || type == 0x12 || type == 0x22 || type == 0x32) {
            return bytes(0x66, type, power ? 0x23 : 0x24, mode, 0x21, speed, white, cold, 0, version, version, 0x99);
        }
        if (type == 245) {
            return bytes(0x66, type, power ? 0x23 : 0x24, mode, 0x21, speed, red, green, blue, white, version, cold,
                    soundMode == 0 ? 0 : 1, soundMode, 0x99);
        }
        return bytes(0x66, type, power ? 0x23 : 0x24, mode, 0x21, speed, red, green, blue, white, version, 0x99);
    }

    private byte[] timeBytes() {
        Calendar clock = clock();
        int year = clock.get(Calendar.YEAR);
        // The seconds come first, and the year is split into a low byte and then a high byte: 2000
        // is D0 07. timerClientWrite reads the same layout back.
        return bytes(clock.get(Calendar.SECOND), clock.get(Calendar.MINUTE), clock.get(Calendar.HOUR_OF_DAY),
                clock.get(Calendar.DAY_OF_MONTH), clock.get(Calendar.MONTH) + 1, year & 0xff, year >> 8);
    }

    private void timerClientWrite(UUID to, byte[] v) {
        if (to.equals(POWER_WRITE)) {
            // Any non-zero first byte turns power on.
            power = v[0] != 0;
        } else if (to.equals(TIMER_DATA)) {
            // The key is the first byte as a signed int, so indexes above 127 become negative. A
            // later write to the same index replaces the earlier one.
            rfTimers.put((int) v[0], v);
        } else if (to.equals(TIME) && v.length >= 7) {
            setClock(new GregorianCalendar(u(v[5]) | u(v[6]) << 8, u(v[4]) - 1, u(v[3]), u(v[2]), u(v[1]), u(v[0])));
        }
    }
}
