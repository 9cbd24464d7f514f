package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Data.EffectDataLoader;
import com.Welrerio.LEDBluetoothV2.Data.MusicItem;
import com.Welrerio.LEDBluetoothV2.Record.RecordService;
import com.Welrerio.LEDBluetoothV2.View.Color16View;
import com.Welrerio.LEDBluetoothV2.lamp.Lamp;
import com.aurora.LEDBlue.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import smb.android.color.ColorUtils;

/** The effects, custom mode, music, microphone and Xmas jobs, each in its control screen on a stand-in lamp. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SceneFragmentTest.RealTabHost.class, SceneFragmentTest.RealTabSpec.class, ModesTest.AudioEffects.class})
public class ModesTest {
    /** The phone's audio effect limits, which Robolectric's visualizer leaves out. */
    @Implements(Visualizer.class)
    public static class AudioEffects extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Lamp lamp = new Lamp("LEDBLE-1", "AA:00:00:00:00:01", 0x03);
    private ActivityController<? extends LEDControlTabFragmentActivityBase> screen;
    private static final String ARIA = "/sdcard/Music/aria.mp3", BOLERO = "/sdcard/Music/bolero.mp3";

    @Before
    public void connectLamp() throws Exception {
        StartApp.phone();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        lamp.place();
        ConnectionManager manager = ConnectionManager.init(BluetoothAdapter.getDefaultAdapter(), App.getInstance());
        manager.startScan();
        Lamp.idle(100);
        Lamp.await(() -> manager.connect(lamp.mac));
        manager.findDeviceInfo(lamp.mac).setVersion(lamp.version);  // as the device list records it
    }

    @After
    public void closeScreen() {
        ShadowAudioRecord.clearSource();
        if (screen != null) screen.pause().stop().destroy();
    }

    /** Opens the control screen the device list opens for this lamp type, on the tab with this tag. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T open(Class<? extends LEDControlTabFragmentActivityBase> type, int deviceType, String tag) throws Exception {
        Intent intent = new Intent(app, type)
                .putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(lamp.mac)))
                .putExtra("Title", lamp.name).putExtra("DeviceType", deviceType);
        screen = Robolectric.buildActivity(type, intent).setup();
        ((TabHost) screen.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        for (int i = 0, frames = -1; i < 5 && frames != lamp.frames().size(); i++) {  // the screen's start-up queries
            frames = lamp.frames().size();
            Lamp.idle(300);
        }
        return (T) screen.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The frame with this head byte the lamp got last after the action (not the screen's own queries), or null. */
    private byte[] sent(int head, Runnable action) throws Exception {
        int before = lamp.frames().size();
        action.run();
        Lamp.idle(300);
        byte[] last = null;
        for (byte[] frame : lamp.frames().subList(before, lamp.frames().size())) {
            if (frame[0] == (byte) head) last = frame;
        }
        return last;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void effectAndSpeedSendTheEffectWithTheInvertedSpeed() throws Exception {
        View tab = open(TabRGBActivity.class, 3, "TAB_RGB_FUNCTIONS").getView();
        // the next effect on the wheel (Red Flash, 0x26) at speed 0: 31 - 0
        assertArrayEquals(bytes(0xBB, 0x26, 31, 0x44), sent(0xBB, () -> tab.findViewById(R.id.fragment_functions_btnNext).performClick()));
        assertEquals(app.getString(R.string.java_Mode_02), ((TextView) tab.findViewById(R.id.fragment_functions_tvModelName)).getText().toString());
        SeekBar speed = tab.findViewById(R.id.fragment_functions_seekBarSpeed);
        speed.setProgress(50);  // 50 % of 30 steps: 31 - 15
        assertArrayEquals(bytes(0xBB, 0x26, 16, 0x44), sent(0xBB, () -> shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed)));
    }

    @Test
    public void customModeIsCreatedListedPlayedWithItsTransitionAndDeleted() throws Exception {
        View tab = open(TabRGBActivity.class, 3, "TAB_RGB_CUSTOMS").getView();
        ListView list = tab.findViewById(R.id.fragment_custom_modelist_lstView);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.fragment_custom_modelist_tvempty).getVisibility());

        tab.findViewById(R.id.fragment_custom_modelist_btnAdd).performClick();
        CustomEditModeActivity editor = Robolectric.buildActivity(CustomEditModeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TextView name = editor.findViewById(R.id.activity_custom_mode_txtName);
        assertTrue(name.getText().toString().matches(app.getString(R.string.str_custom_mode) + " \\d\\d:\\d\\d:\\d\\d"));
        Color16View colors = editor.findViewById(R.id.activity_custom_mode_colorView1);
        colors.setColor(0, Color.YELLOW);   // over the new mode's red, green, blue and white
        colors.setColor(1, Color.CYAN);
        colors.setColor(2, Color.MAGENTA);
        ((SeekBar) editor.findViewById(R.id.activity_custom_mode_seekBarSpeed)).setProgress(100);
        byte[] preview = sent(0x99, () -> editor.findViewById(R.id.activity_custom_mode_rb_Strobe).performClick());
        // 99, 16 colours (unused cells as 01 02 03), 31 - 30 for full speed, 3C strobe, FF 66
        byte[] want = new byte[53];
        for (int i = 1; i < 49; i += 3) System.arraycopy(bytes(1, 2, 3), 0, want, i, 3);
        System.arraycopy(bytes(0x99, 255, 255, 0, 0, 255, 255, 255, 0, 255, 255, 255, 255), 0, want, 0, 13);
        System.arraycopy(bytes(1, 0x3C, 0xFF, 0x66), 0, want, 49, 4);
        assertArrayEquals(want, preview);
        editor.findViewById(R.id.activity_custom_mode_btnSave).performClick();
        assertTrue(editor.isFinishing());

        screen.pause().stop().restart().start().resume();  // back on the list
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(name.getText().toString(), ((TextView) row.findViewById(R.id.uc_cell_custom_modelist_tvModeName)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.uc_cell_custom_modelist_btnShare).getVisibility());
        assertArrayEquals(want, sent(0x99, () -> row.findViewById(R.id.uc_cell_custom_modelist_btnSend).performClick()));

        row.findViewById(R.id.uc_cell_custom_modelist_btnEdit).performClick();  // the editor opens on the saved mode
        CustomEditModeActivity again = Robolectric.buildActivity(CustomEditModeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(name.getText().toString(), ((TextView) again.findViewById(R.id.activity_custom_mode_txtName)).getText().toString());
        assertTrue(((RadioButton) again.findViewById(R.id.activity_custom_mode_rb_Strobe)).isChecked());

        row.findViewById(R.id.uc_cell_custom_modelist_btnDelete).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, EffectDataLoader.loadCustomModes(app).size());
    }

    /** The phone's music: two tracks, each playable. */
    public static class Tracks extends SceneFragmentTest.Media {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor tracks = new MatrixCursor(new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME});
            tracks.addRow(new Object[]{"Aria", "<unknown>", "A", 1000L, 61000L, ARIA, "aria.mp3"});
            tracks.addRow(new Object[]{"Bolero", "Ravel", "B", 2000L, 62000L, BOLERO, "bolero.mp3"});
            return tracks;
        }

        @Override
        public boolean onCreate() {
            for (String path : new String[]{ARIA, BOLERO}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
            }
            return true;
        }
    }

    /** The visualizer hears a waveform whose first two samples are a and b. */
    private static Runnable hears(MusicFragment tab, int a, int b) {
        return () -> {
            ShadowVisualizer visualizer = shadowOf((Visualizer) ReflectionHelpers.getField(tab, "visualizer"));
            visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
                @Override
                public int getWaveForm(byte[] waveform) {
                    waveform[0] = (byte) a;
                    waveform[1] = (byte) b;
                    return Visualizer.SUCCESS;
                }
            });
            visualizer.triggerDataCapture();
        };
    }

    @Test
    public void pickedTracksPlayAndTheVisualizerLevelReachesTheLamp() throws Exception {
        Robolectric.setupContentProvider(Tracks.class, MediaStore.AUTHORITY);
        MusicFragment tab = open(TabRGBActivity.class, 3, "TAB_RGB_MUSIC");
        tab.getView().findViewById(R.id.fragment_music_btnSelectMusic).performClick();
        Lamp.idle(300);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        picker.findViewById(R.id.activity_music_checkBox1).performClick();  // select all
        Lamp.idle(300);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Lamp.idle(300);
        TextView playing = tab.getView().findViewById(R.id.fragment_music_tvmusicName);
        assertEquals("Aria", playing.getText().toString());
        assertTrue(((android.media.MediaPlayer) ReflectionHelpers.getField(tab, "mediaPlayer")).isPlaying());
        tab.getView().findViewById(R.id.fragment_music_btnNext).performClick();
        assertEquals("Bolero", playing.getText().toString());

        Lamp.idle(100);  // after the colour timer's first pick
        tab.color = Color.RED;
        // samples 13 and 1: level 170 of 255, above the rock gate, so the colour at 2/3 brightness
        int red = Color.red(ColorUtils.withBrightness(Color.RED, 170 / 255f));
        assertArrayEquals(bytes(0x78, red, 0, 0, 0, 0xEE), sent(0x78, hears(tab, 13, 1)));
    }

    /** The tab plays a track as the picker has it play the first one, in red. */
    private static MusicFragment playing(MusicFragment tab) throws Exception {
        MusicItem track = new MusicItem();
        track.setPath(ARIA);
        tab.playTrack(track);
        Lamp.idle(100);  // after the colour timer's first pick
        tab.color = Color.RED;
        return tab;
    }

    @Test
    public void musicFramesByLampTypeAndLevelsByRhythm() throws Exception {
        Robolectric.setupContentProvider(Tracks.class, MediaStore.AUTHORITY);
        // lamp type, then the frame for red at level 170 (ww 170); 226 is one of three warm/cool splits
        int ww = (int) (255 * (170 / 255f));
        int r = Color.red(ColorUtils.withBrightness(Color.RED, 170 / 255f));
        int[][] rules = {{19, 0x78, r, 0, 0, 0, 0xEE}, {68, 0x78, r, 0, 0, ww, 0xF0, 0xEE}, {20, 0x78, r, 0, 0, 0, 0xF0, 0xEE},
                {84, 0x78, r, 0, 0, 0, 0xF0, 0xEE}, {99, 0x78, r, 0, 0, 0, 0xF0, 0xEE}, {225, 0x78, ww, ww, ww, ww, 0xF0, 0xEE}};
        for (int[] rule : rules) {
            MusicFragment tab = playing(open(rule[0] < 200 ? TabRGBActivity.class : TabBrightnessXmasActivity.class, rule[0], "TAB_RGB_MUSIC"));
            assertArrayEquals("type " + rule[0], bytes(Arrays.copyOfRange(rule, 1, rule.length)), sent(0x78, hears(tab, 13, 1)));
            closeScreen();
        }
        MusicFragment tab = playing(open(TabBrightnessXmasActivity.class, 226, "TAB_RGB_MUSIC"));
        byte[] frame = sent(0x78, hears(tab, 13, 1));
        assertTrue(Arrays.asList(ww + "," + 0, 0 + "," + ww, ww + "," + ww).contains((frame[1] & 0xFF) + "," + (frame[2] & 0xFF)));
        closeScreen();

        // the level itself, as the white of a 225 lamp: rock gates, jazz and classical compress
        tab = playing(open(TabBrightnessXmasActivity.class, 225, "TAB_RGB_MUSIC"));
        assertEquals(0, sent(0x78, hears(tab, 8, 0))[1]);                  // rock, 64: off
        assertEquals(30, sent(0x78, hears(tab, 11, 0))[1]);                // rock, 121: 30
        ((RadioButton) tab.getView().findViewById(R.id.fragment_music_rdbtnJazz)).setChecked(true);
        assertEquals((int) (255 * (64 / 255f * 0.79999995f + 0.1f)), sent(0x78, hears(tab, 8, 0))[1] & 0xFF);
        ((RadioButton) tab.getView().findViewById(R.id.fragment_music_rdbtnClassical)).setChecked(true);
        assertEquals((int) (255 * (121 / 255f * 0.6f + 0.2f)), sent(0x78, hears(tab, 11, 0))[1] & 0xFF);
        assertNull(sent(0x78, hears(tab, 11, 1)));                         // a change under 10 is dropped
    }

    @Test
    public void microphoneLevelReachesTheLamp() throws Exception {
        final short[] amplitude = {1000};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                Arrays.fill(buffer, offset, offset + size, amplitude[0]);
                return size;
            }
        });
        // the system's part: binding starts the service
        RecordService service = Robolectric.buildService(RecordService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecordService.class), service.onBind(new Intent()));
        View tab = open(TabBrightnessXmasActivity.class, 225, "TAB_RGB_RECORD").getView();
        assertEquals(app.getString(R.string.MicRecord_Note), ((TextView) tab.findViewById(R.id.fragment_record_tvNote)).getText().toString());

        // a 225 lamp shows the level as its white: the quietest level heard so far is off, the loudest full
        for (int i = 0; i < 100 && !lamp.received(0x78, 0, 0, 0, 0, 0xF0, 0xEE); i++) Lamp.idle(200);
        assertTrue(lamp.received(0x78, 0, 0, 0, 0, 0xF0, 0xEE));
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.fragment_record_CircleView).getVisibility());
        amplitude[0] = 30000;
        for (int i = 0; i < 100 && !lamp.received(0x78, 255, 255, 255, 255, 0xF0, 0xEE); i++) Lamp.idle(200);
        assertTrue(lamp.received(0x78, 255, 255, 255, 255, 0xF0, 0xEE));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.fragment_record_CircleView).getVisibility());
    }

    @Test
    public void xmasEffectAndSpeedSendTheRawModeFrame() throws Exception {
        View tab = open(TabBrightnessXmasActivity.class, 225, "TAB_RGB_FUNCTIONS").getView();
        SeekBar speed = tab.findViewById(R.id.fragment_functions_seekBarSpeed);
        speed.setProgress(128);
        // the next effect (0x26) at the raw speed 128; its label shows 50 %
        assertArrayEquals(bytes(0xBB, 0x26, 128, 0x44), sent(0xBB, () -> tab.findViewById(R.id.fragment_functions_btnNext).performClick()));
        assertEquals("50", ((TextView) tab.findViewById(R.id.fragment_functions_tvSpeedValue)).getText().toString());
        assertEquals(app.getString(R.string.Xmas_light_mode2), ((TextView) tab.findViewById(R.id.fragment_functions_tvModelName)).getText().toString());
        speed.setProgress(200);
        assertArrayEquals(bytes(0xBB, 0x26, 200, 0x44), sent(0xBB, () -> shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed)));
    }
}
