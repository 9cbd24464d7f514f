/*
 * Checks the effects, custom mode, music, microphone and Xmas jobs, each by opening a lamp control
 * screen through `open`. `open` builds the intent the device list sends and waits for the screen
 * on one tab. The UI is then driven, and the frames the lamp records are checked through
 * lamp.sent, received and quiet. Before each test the lamp is connected and RECORD_AUDIO is
 * granted. After each one, closeScreen tears down the screen and the microphone source, and the
 * music test also calls it between screens. Audio comes from the Tracks provider and
 * ShadowMediaPlayer, the visualizer is fed through `hears`, and the microphone through
 * ShadowAudioRecord.
 */
package com.Welrerio.LEDBluetoothV2;

import static com.Welrerio.LEDBluetoothV2.lamp.Lamp.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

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
@Config(shadows = {StartApp.RealTabHost.class, StartApp.RealTabSpec.class, ModesTest.AudioEffects.class})
public class ModesTest {
    /** The phone's audio effect limits, which Robolectric's visualizer leaves out. */
    @Implements(Visualizer.class)
    public static class AudioEffects extends ShadowVisualizer {
        /**
         * Capture sizes from 128 to 1024 samples.
         */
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
    // A type 0x03 lamp. The screen's own device type comes from the DeviceType extra, so one lamp
    // serves every screen type opened below.
    private final Lamp lamp = new Lamp("LEDBLE-1", "AA:00:00:00:00:01", 0x03);
    // Kept so that closeScreen can take the current screen through pause, stop and destroy.
    private ActivityController<? extends LEDControlTabFragmentActivityBase> screen;
    // The same paths serve as MediaStore's DATA column and as ShadowMediaPlayer data sources, so
    // the picked tracks can be prepared.
    private static final String ARIA = "/sdcard/Music/aria.mp3", BOLERO = "/sdcard/Music/bolero.mp3";

    @Before
    public void connectLamp() {
        StartApp.connect(lamp);
        // Both Visualizer and AudioRecord need RECORD_AUDIO.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void closeScreen() {
        ShadowAudioRecord.clearSource();
        // Skipped when no screen was opened, and safe to call in the middle of a test before a new
        // `open`.
        if (screen != null) screen.pause().stop().destroy();
    }

    /** Opens the control screen the device list opens for this lamp type, once loaded, on the tab with this tag. */
    private <T extends Fragment> T open(Class<? extends LEDControlTabFragmentActivityBase> type, int deviceType, String tag) {
        // The extras are the list of lamp MACs, the title and the device type that the screen
        // chooses its behaviour by.
        Intent intent = new Intent(app, type)
                .putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(lamp.mac)))
                .putExtra("Title", lamp.name).putExtra("DeviceType", deviceType);
        screen = StartApp.create(type, intent);
        return StartApp.tab(StartApp.ready(screen.get()), tag);
    }

    @Test
    public void effectAndSpeedSendTheEffectWithTheInvertedSpeed() {
        View tab = open(TabRGBActivity.class, 3, "TAB_RGB_FUNCTIONS").getView();
        // the next effect on the wheel (Red Flash, 0x26) at speed 0: 31 - 0
        assertArrayEquals(bytes(0xBB, 0x26, 31, 0x44), lamp.sent(0xBB, () -> tab.findViewById(R.id.fragment_functions_btnNext).performClick()));
        // Stepping to the next effect also updates the effect name shown.
        assertEquals(app.getString(R.string.java_Mode_02), ((TextView) tab.findViewById(R.id.fragment_functions_tvModelName)).getText().toString());
        SeekBar speed = tab.findViewById(R.id.fragment_functions_seekBarSpeed);
        speed.setProgress(50);  // 50 % of 30 steps: 31 - 15
        // The speed is sent only when the drag ends, so setProgress alone sends nothing, and the
        // capture wraps just onStopTrackingTouch.
        assertArrayEquals(bytes(0xBB, 0x26, 16, 0x44), lamp.sent(0xBB, () -> shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed)));
    }

    @Test
    public void customModeIsCreatedListedPlayedWithItsTransitionAndDeleted() {
        View tab = open(TabRGBActivity.class, 3, "TAB_RGB_CUSTOMS").getView();
        ListView list = tab.findViewById(R.id.fragment_custom_modelist_lstView);
        // With no saved custom modes, the empty label is shown.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.fragment_custom_modelist_tvempty).getVisibility());

        tab.findViewById(R.id.fragment_custom_modelist_btnAdd).performClick();
        CustomEditModeActivity editor = (CustomEditModeActivity) StartApp.start(shadowOf(app).getNextStartedActivity());
        TextView name = editor.findViewById(R.id.activity_custom_mode_txtName);
        // A new mode is named with the custom mode label followed by an hh:mm:ss time.
        assertTrue(name.getText().toString().matches(app.getString(R.string.str_custom_mode) + " \\d\\d:\\d\\d:\\d\\d"));
        Color16View colors = editor.findViewById(R.id.activity_custom_mode_colorView1);
        colors.setColor(0, Color.YELLOW);   // over the new mode's red, green, blue and white
        colors.setColor(1, Color.CYAN);
        colors.setColor(2, Color.MAGENTA);
        ((SeekBar) editor.findViewById(R.id.activity_custom_mode_seekBarSpeed)).setProgress(100);
        // Choosing a transition sends the mode to the lamp as a preview.
        byte[] preview = lamp.sent(0x99, () -> editor.findViewById(R.id.activity_custom_mode_rb_Strobe).performClick());
        // 99, 16 colours (unused cells as 01 02 03), 31 - 30 for full speed, 3C strobe, FF 66
        byte[] want = new byte[53];
        for (int i = 1; i < 49; i += 3) System.arraycopy(bytes(1, 2, 3), 0, want, i, 3);
        System.arraycopy(bytes(0x99, 255, 255, 0, 0, 255, 255, 255, 0, 255, 255, 255, 255), 0, want, 0, 13);
        System.arraycopy(bytes(1, 0x3C, 0xFF, 0x66), 0, want, 49, 4);
        assertArrayEquals(want, preview);
        editor.findViewById(R.id.activity_custom_mode_btnSave).performClick();
        assertTrue(editor.isFinishing());

        // Cycling the list screen through its lifecycle makes it reload the modes saved by the
        // finished editor.
        screen.pause().stop().restart().start().resume();  // back on the list
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(name.getText().toString(), ((TextView) row.findViewById(R.id.uc_cell_custom_modelist_tvModeName)).getText().toString());
        // The share button stays hidden on a saved mode's row.
        assertEquals(View.GONE, row.findViewById(R.id.uc_cell_custom_modelist_btnShare).getVisibility());
        // Sending the saved mode repeats the preview frame byte for byte, so saving kept the
        // colours, speed and strobe transition.
        assertArrayEquals(want, lamp.sent(0x99, () -> row.findViewById(R.id.uc_cell_custom_modelist_btnSend).performClick()));

        row.findViewById(R.id.uc_cell_custom_modelist_btnEdit).performClick();  // the editor opens on the saved mode
        CustomEditModeActivity again = (CustomEditModeActivity) StartApp.start(shadowOf(app).getNextStartedActivity());
        assertEquals(name.getText().toString(), ((TextView) again.findViewById(R.id.activity_custom_mode_txtName)).getText().toString());
        assertTrue(((RadioButton) again.findViewById(R.id.activity_custom_mode_rb_Strobe)).isChecked());

        row.findViewById(R.id.uc_cell_custom_modelist_btnDelete).performClick();
        // Deleting empties both the list and the stored custom modes.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, EffectDataLoader.loadCustomModes(app).size());
    }

    /** The phone's music: two tracks, each playable; the last query's cursor is kept. */
    public static class Tracks extends StartApp.Media {
        /**
         * Static, so the test can check after the picker has loaded that the cursor it was given
         * was closed.
         */
        static Cursor last;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor tracks = new MatrixCursor(new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME});
            // Sizes are in bytes and durations in milliseconds.
            tracks.addRow(new Object[]{"Aria", "<unknown>", "A", 1000L, 61000L, ARIA, "aria.mp3"});
            tracks.addRow(new Object[]{"Bolero", "Ravel", "B", 2000L, 62000L, BOLERO, "bolero.mp3"});
            return last = tracks;
        }

        @Override
        public boolean onCreate() {
            for (String path : new String[]{ARIA, BOLERO}) {
                // Each file is given a 60 s duration and no preparation delay, so playback starts
                // without waiting.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
            }
            return true;
        }
    }

    /** The visualizer hears a waveform whose first two samples are a and b. */
    private static Runnable hears(MusicFragment tab, int a, int b) {
        return () -> {
            // Reads the fragment's current Visualizer when the Runnable runs, not when it is
            // built.
            ShadowVisualizer visualizer = shadowOf((Visualizer) ReflectionHelpers.getField(tab, "visualizer"));
            visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
                @Override
                public int getWaveForm(byte[] waveform) {
                    waveform[0] = (byte) a;
                    waveform[1] = (byte) b;
                    return Visualizer.SUCCESS;
                }
            });
            // Delivers the waveform to the fragment's capture listener.
            visualizer.triggerDataCapture();
        };
    }

    @Test
    public void pickedTracksPlayAndTheVisualizerLevelReachesTheLamp() {
        // Registers Tracks under MediaStore's authority, so the picker's audio query reaches it.
        Robolectric.setupContentProvider(Tracks.class, MediaStore.AUTHORITY);
        MusicFragment tab = open(TabRGBActivity.class, 3, "TAB_RGB_MUSIC");
        tab.getView().findViewById(R.id.fragment_music_btnSelectMusic).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView tracks = picker.findViewById(R.id.activity_music_list_lstView);
        // The track list fills asynchronously, so the test waits for both rows.
        StartApp.until(() -> tracks.getAdapter().getCount() == 2);
        assertTrue(Tracks.last.isClosed());
        picker.findViewById(R.id.activity_music_checkBox1).performClick();  // select all
        StartApp.until(() -> ((MusicItem) tracks.getAdapter().getItem(1)).isChecked());
        // The player held before the pick, which the first play replaces.
        MediaPlayer first = ReflectionHelpers.getField(tab, "mediaPlayer");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(300);
        TextView playing = tab.getView().findViewById(R.id.fragment_music_tvmusicName);
        assertEquals("Aria", playing.getText().toString());
        MediaPlayer player = ReflectionHelpers.getField(tab, "mediaPlayer");
        assertTrue(player.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());   // the player the first play replaced is released
        tab.getView().findViewById(R.id.fragment_music_btnNext).performClick();
        assertEquals("Bolero", playing.getText().toString());
        StartApp.idle(2000);
        tab.getView().findViewById(R.id.fragment_music_btnStop).performClick();
        tab.getView().findViewById(R.id.fragment_music_btnPlay).performClick();
        // Stop pauses the current track, and play resumes it.
        assertTrue(player.getCurrentPosition() >= 2000);   // on where it paused

        // The screen's colour timer overwrites `color`, so the test waits for its first pick
        // before fixing red.
        StartApp.until(() -> tab.color != 0);  // after the colour timer's first pick
        tab.color = Color.RED;
        // samples 13 and 1: level 170 of 255, above the rock gate, so the colour at 2/3 brightness
        int red = Color.red(ColorUtils.withBrightness(Color.RED, 170 / 255f));
        // `sent` captures the 0x78 frame produced by the visualizer callback that `hears`
        // triggers.
        assertArrayEquals(bytes(0x78, red, 0, 0, 0, 0xEE), lamp.sent(0x78, hears(tab, 13, 1)));
    }

    /** The tab plays a track as the picker has it play the first one, in red. */
    private static MusicFragment playing(MusicFragment tab) {
        StartApp.until(() -> tab.color != 0);  // the screen's colour timer has picked; the first play starts a new one
        tab.color = 0;
        MusicItem track = new MusicItem();
        track.setPath(ARIA);
        tab.playTrack(track);
        StartApp.until(() -> tab.color != 0);  // after the new colour timer's first pick
        tab.color = Color.RED;
        return tab;
    }

    @Test
    public void musicFramesByLampTypeAndLevelsByRhythm() {
        Robolectric.setupContentProvider(Tracks.class, MediaStore.AUTHORITY);
        // lamp type, then the frame for red at level 170 (ww 170); 226 is one of three warm/cool splits
        int ww = (int) (255 * (170 / 255f));
        int r = Color.red(ColorUtils.withBrightness(Color.RED, 170 / 255f));
        // Each rule gives the lamp type, then the expected frame. Types under 200 open the RGB
        // screen, and 225 opens the Xmas screen.
        int[][] rules = {{19, 0x78, r, 0, 0, 0, 0xEE}, {68, 0x78, r, 0, 0, ww, 0xF0, 0xEE}, {20, 0x78, r, 0, 0, 0, 0xF0, 0xEE},
                {84, 0x78, r, 0, 0, 0, 0xF0, 0xEE}, {99, 0x78, r, 0, 0, 0, 0xF0, 0xEE}, {225, 0x78, ww, ww, ww, ww, 0xF0, 0xEE}};
        for (int[] rule : rules) {
            MusicFragment tab = playing(open(rule[0] < 200 ? TabRGBActivity.class : TabBrightnessXmasActivity.class, rule[0], "TAB_RGB_MUSIC"));
            assertArrayEquals("type " + rule[0], bytes(Arrays.copyOfRange(rule, 1, rule.length)), lamp.sent(0x78, hears(tab, 13, 1)));
            // Each type gets a fresh screen, so its music tab reads that screen's DeviceType.
            closeScreen();
        }
        MusicFragment tab = playing(open(TabBrightnessXmasActivity.class, 226, "TAB_RGB_MUSIC"));
        byte[] frame = lamp.sent(0x78, hears(tab, 13, 1));
        // A 226 lamp picks one of three warm and cool splits, so any of them is accepted.
        assertTrue(Arrays.asList(ww + "," + 0, 0 + "," + ww, ww + "," + ww).contains((frame[1] & 0xFF) + "," + (frame[2] & 0xFF)));
        closeScreen();

        // the level itself, as the white of a 225 lamp: rock gates, jazz and classical compress
        tab = playing(open(TabBrightnessXmasActivity.class, 225, "TAB_RGB_MUSIC"));
        assertEquals(0, lamp.sent(0x78, hears(tab, 8, 0))[1]);                  // rock, 64: off
        assertEquals(30, lamp.sent(0x78, hears(tab, 11, 0))[1]);                // rock, 121: 30
        ((RadioButton) tab.getView().findViewById(R.id.fragment_music_rdbtnJazz)).setChecked(true);
        // Jazz maps the level to 0.1..0.9 of full: 64 / 255 * 0.8 + 0.1 is about 0.301, giving 76.
        assertEquals((int) (255 * (64 / 255f * 0.79999995f + 0.1f)), lamp.sent(0x78, hears(tab, 8, 0))[1] & 0xFF);
        ((RadioButton) tab.getView().findViewById(R.id.fragment_music_rdbtnClassical)).setChecked(true);
        // Classical maps to 0.2..0.8: 121 / 255 * 0.6 + 0.2 is about 0.485, giving 123. The & 0xFF
        // reads the signed byte as 0..255.
        assertEquals((int) (255 * (121 / 255f * 0.6f + 0.2f)), lamp.sent(0x78, hears(tab, 11, 0))[1] & 0xFF);
        assertTrue(lamp.quiet(0x78, hears(tab, 11, 1)));                        // a change under 10 is dropped
    }

    @Test
    public void microphoneLevelReachesTheLamp() {
        // A one-element array, so the source below can read a level that the test changes later.
        final short[] amplitude = {1000};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Every sample is filled with the same amplitude, so each read gives a constant
                // level.
                Arrays.fill(buffer, offset, offset + size, amplitude[0]);
                return size;
            }
        });
        // the system's part: binding starts the service
        RecordService service = Robolectric.buildService(RecordService.class).create().get();
        service.stopTimer();  // its 20 s range reset, if it came between the quiet and the loud step, would leave only the loud level
        // Binding to RecordService returns this service's binder, so the screen talks to the
        // instance created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecordService.class), service.onBind(new Intent()));
        View tab = open(TabBrightnessXmasActivity.class, 225, "TAB_RGB_RECORD").getView();
        assertEquals(app.getString(R.string.MicRecord_Note), ((TextView) tab.findViewById(R.id.fragment_record_tvNote)).getText().toString());

        // a 225 lamp shows the level as its white: the quietest level heard so far is off, the loudest full
        StartApp.until(() -> lamp.received(0x78, 0, 0, 0, 0, 0xF0, 0xEE));
        // The circle stays hidden while the level is off and shows once the level is loud.
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.fragment_record_CircleView).getVisibility());
        amplitude[0] = 30000;
        StartApp.until(() -> lamp.received(0x78, 255, 255, 255, 255, 0xF0, 0xEE));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.fragment_record_CircleView).getVisibility());
    }

    @Test
    public void xmasEffectAndSpeedSendTheRawModeFrame() {
        View tab = open(TabBrightnessXmasActivity.class, 225, "TAB_RGB_FUNCTIONS").getView();
        SeekBar speed = tab.findViewById(R.id.fragment_functions_seekBarSpeed);
        // Unlike the RGB screen, where speed is sent as 31 minus the step, this screen sends the
        // seek bar's raw value.
        speed.setProgress(128);
        // the next effect (0x26) at the raw speed 128; its label shows 50 %
        assertArrayEquals(bytes(0xBB, 0x26, 128, 0x44), lamp.sent(0xBB, () -> tab.findViewById(R.id.fragment_functions_btnNext).performClick()));
        assertEquals("50", ((TextView) tab.findViewById(R.id.fragment_functions_tvSpeedValue)).getText().toString());
        assertEquals(app.getString(R.string.Xmas_light_mode2), ((TextView) tab.findViewById(R.id.fragment_functions_tvModelName)).getText().toString());
        speed.setProgress(200);
        // 200 is likewise sent unchanged.
        assertArrayEquals(bytes(0xBB, 0x26, 200, 0x44), lamp.sent(0xBB, () -> shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed)));
    }
}
