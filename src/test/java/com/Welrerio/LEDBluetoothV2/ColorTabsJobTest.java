package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.lamp.Lamp;
import com.aurora.LEDBlue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job of the colour, white, CCT, brightness and camera tabs, in its control screen, on a stand-in lamp. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SceneFragmentTest.RealTabHost.class, SceneFragmentTest.RealTabSpec.class, ColorTabsJobTest.CameraJpeg.class})
public class ColorTabsJobTest {

    /** The phone's JPEG encoder for camera frames, which Robolectric lacks: NV21 in, JPEG out. */
    @Implements(YuvImage.class)
    public static class CameraJpeg {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            byte[] yuv = image.getYuvData();
            int width = image.getWidth(), chroma = width * image.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < rect.height(); y++) {
                for (int x = 0; x < rect.width(); x++) {
                    int px = rect.left + x, py = rect.top + y, uv = chroma + (py / 2) * width + (px / 2) * 2;
                    float l = yuv[py * width + px] & 255, v = (yuv[uv] & 255) - 128, u = (yuv[uv + 1] & 255) - 128;
                    bitmap.setPixel(x, y, Color.rgb(clamp(l + 1.402f * v), clamp(l - 0.344f * u - 0.714f * v), clamp(l + 1.772f * u)));
                }
            }
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        private static int clamp(float value) {
            return Math.max(0, Math.min(255, Math.round(value)));
        }
    }

    private final Lamp lamp = new Lamp("LEDBLE-1", "AA:00:00:00:00:01", 0x44);
    private LEDControlTabFragmentActivityBase screen;

    /** Connects the lamp and opens the control screen the device list opens for its type, on this tab. */
    private View open(Class<? extends LEDControlTabFragmentActivityBase> screenClass, int type, String tab) throws Exception {
        StartApp.phone();
        lamp.place();
        ConnectionManager manager = ConnectionManager.init(BluetoothAdapter.getDefaultAdapter(), App.getInstance());
        manager.startScan();
        Lamp.idle(100);
        assertTrue(Lamp.await(() -> manager.connect(lamp.mac)));
        manager.findDeviceInfo(lamp.mac).setVersion(lamp.version);  // as the device list records it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screenClass)
                .putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(lamp.mac)))
                .putExtra("Title", lamp.name).putExtra("DeviceType", type);
        // The screen's background tasks (its state query) start once it is up, as on a phone,
        // where opening a screen takes no time.
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable task : tasks) new Thread(task).start();
        Lamp.idle(1500);
        return show(tab);
    }

    private View show(String tab) throws Exception {
        ((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
        Lamp.idle(300);
        return screen.getSupportFragmentManager().findFragmentByTag(tab).getView();
    }

    /** The frame the lamp got from this action (the last, if several), or null. */
    private byte[] sent(Runnable action) throws Exception {
        int before = lamp.frames().size();
        action.run();
        Lamp.idle(300);
        return lamp.frames().size() > before ? lamp.lastFrame() : null;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /** The colour frame 56 r g b 00 F0 AA of the colour the colour tab's preview shows. */
    private static byte[] shownColour(View tab) {
        int c = ((ColorDrawable) tab.findViewById(R.id.fragment_rgb_wheel_tvColorPrivew).getBackground()).getColor();
        return bytes(0x56, Color.red(c), Color.green(c), Color.blue(c), 0, 0xF0, 0xAA);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void touch(View view, float x, float y, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * view.getWidth(), y * view.getHeight(), 0));
    }

    /** Moves a bar one step as a user does, with the arrow keys. */
    private static void step(View bar, int code) {
        bar.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static Runnable click(View root, int id) {
        return () -> root.findViewById(id).performClick();
    }

    @Test
    public void colourWheelAndBarSendTheScaledColour() throws Exception {
        lamp.red = 255;
        View tab = open(TabRGBWActivity.class, 0x44, "TAB_RGB_COLORS");
        assertEquals("R:255 G:0 B:0", text(tab, R.id.fragment_rgb_wheel_rGBView1));  // the lamp's own colour
        byte[] frame = sent(() -> touch(tab.findViewById(R.id.fragment_rgb_wheel_hSVColorWheel1), 0.5f, 0.1f, MotionEvent.ACTION_DOWN));
        assertArrayEquals(shownColour(tab), frame);
        int picked = Color.rgb(frame[1] & 255, frame[2] & 255, frame[3] & 255);
        frame = sent(() -> step(tab.findViewById(R.id.fragment_rgb_wheel_seekBarLight), KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("99", text(tab, R.id.fragment_rgb_wheel_tvLightValue));
        assertArrayEquals(shownColour(tab), frame);
        int scaled = smb.android.color.ColorUtils.withBrightness(picked, 0.99f);
        assertArrayEquals(bytes(0x56, Color.red(scaled), Color.green(scaled), Color.blue(scaled), 0, 0xF0, 0xAA), frame);
    }

    @Test
    public void colourSlotStoresAndRecallsItsColour() throws Exception {
        View tab = open(TabRGBWActivity.class, 0x44, "TAB_RGB_COLORS");
        View wheel = tab.findViewById(R.id.fragment_rgb_wheel_hSVColorWheel1);
        byte[] stored = sent(() -> touch(wheel, 0.1f, 0.5f, MotionEvent.ACTION_DOWN));
        tab.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs1).performLongClick();
        assertEquals("100%", text(tab, R.id.fragment_rgb_wheel_tvfish_cs1));
        sent(() -> touch(wheel, 0.9f, 0.5f, MotionEvent.ACTION_DOWN));
        assertArrayEquals(stored, sent(click(tab, R.id.fragment_rgb_wheel_layoutfish_cs1)));
        assertArrayEquals(stored, shownColour(tab));
    }

    @Test
    public void colourEditPopupSendsTheConfirmedColour() throws Exception {
        View tab = open(TabRGBWActivity.class, 0x44, "TAB_RGB_COLORS");
        tab.findViewById(R.id.fragment_rgb_wheel_rGBView1).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((SeekBar) popup.findViewById(R.id.uc_pop_color_edit_seekBarRed)).setProgress(10);
        ((SeekBar) popup.findViewById(R.id.uc_pop_color_edit_seekBarGreen)).setProgress(128);
        ((SeekBar) popup.findViewById(R.id.uc_pop_color_edit_seekBarBlue)).setProgress(200);
        assertArrayEquals(bytes(0x56, 10, 128, 200, 0, 0xF0, 0xAA), sent(click(popup, R.id.uc_pop_color_edit_btnConfirm)));
        assertEquals("78", text(tab, R.id.fragment_rgb_wheel_tvLightValue));  // the colour's value, 200/255
    }

    @Test
    public void gvrgbWheelSendsItsSectorColour() throws Exception {
        View tab = open(TabRGBActivity.class, 0xE3, "TAB_RGB_COLORS");
        View wheel = tab.findViewById(R.id.fragment_rgb_wheel_for_gvrgb_hSVColorWheel1);
        assertArrayEquals(bytes(0x56, 0, 0, 255, 0, 0xF0, 0xAA), sent(() -> touch(wheel, 0.5f, 0.95f, MotionEvent.ACTION_DOWN)));
    }

    @Test
    public void warmTabSendsTheLevelAndItsSlotsRecallIt() throws Exception {
        lamp.white = 128;
        View tab = open(TabRGBWActivity.class, 0x44, "TAB_RGB_WARM");
        assertEquals("50%", text(tab, R.id.fragment_warmwhite_tvLightValue));  // the lamp's own level
        assertArrayEquals(bytes(0x56, 0, 0, 0, 255, 0x0F, 0xAA), sent(click(tab, R.id.fragment_warmwhite_imgbtnWarm)));
        tab.findViewById(R.id.fragment_warmwhite_layoutfish_cs1).performLongClick();
        assertArrayEquals(bytes(0x56, 0, 0, 0, 2, 0x0F, 0xAA), sent(click(tab, R.id.fragment_warmwhite_imgbtnBlack)));
        assertArrayEquals(bytes(0x56, 0, 0, 0, 255, 0x0F, 0xAA), sent(click(tab, R.id.fragment_warmwhite_layoutfish_cs1)));
        tab.findViewById(R.id.fragment_warmwhite_layoutfish_cs2).performLongClick();  // keeps the recalled level
        assertEquals("100%", text(tab, R.id.fragment_warmwhite_tvfish_cs2));
    }

    @Test
    public void warmAndCoolTabsOfACctLampSendTheirLevel() throws Exception {
        View warm = open(TabCCT_ALLActivity.class, 0x02, "TAB_RGB_WARM");
        assertArrayEquals(bytes(0x56, 255, 0, 0xAA), sent(click(warm, R.id.fragment_warmwhite_imgbtnWarm)));
        assertEquals("100%", text(warm, R.id.fragment_warmwhite_tvLightValue));
        View cool = show("TAB_CCT_COOL");
        assertArrayEquals(bytes(0x56, 0, 255, 0xAA), sent(click(cool, R.id.fragment_coolwhite_imgbtnWarm)));
        assertArrayEquals(bytes(0x56, 0, 0, 0xAA), sent(click(cool, R.id.fragment_coolwhite_imgbtnBlack)));
        assertEquals("0%", text(cool, R.id.fragment_coolwhite_tvLightValue));
    }

    @Test
    public void brightnessTabSendsTheBar() throws Exception {
        View tab = open(TabRGBWActivity.class, 0x24, "TAB_RGB_WARM");
        View bar = tab.findViewById(R.id.activity_ctr_brightness_mySeekBarBrightness);
        byte[] frame = sent(() -> step(bar, KeyEvent.KEYCODE_DPAD_RIGHT));
        int percent = ((SeekBar) bar).getProgress();
        assertEquals("Brightness:" + percent + "%", text(tab, R.id.activity_ctr_brightness_tvBrightness));
        assertArrayEquals(bytes(0x56, 0, 0, 0, (int) (percent / 100f * 255), 0x0F, 0xAA), frame);
    }

    @Test
    public void cctWheelBarAndButtonsSendWarmAndCool() throws Exception {
        View tab = open(TabCCT_ALLActivity.class, 0x02, "TAB_CCT_CCT");
        // Both channels start full, as the labels show.
        assertArrayEquals(bytes(0x56, 252, 252, 0xAA), sent(() -> step(tab.findViewById(R.id.fragment_cct_all_seekBar), KeyEvent.KEYCODE_DPAD_LEFT)));
        assertEquals("99%", text(tab, R.id.fragment_cct_all_tvWarmValue));
        byte[] frame = sent(() -> touch(tab.findViewById(R.id.fragment_cct_all_hSVCoolColor), 0.5f, 0f, MotionEvent.ACTION_DOWN));
        assertEquals(252, (frame[1] & 255) + (frame[2] & 255), 1);  // the wheel's top splits the level in two
        assertEquals(Math.round((frame[1] & 255) / 2.55f) + "%", text(tab, R.id.fragment_cct_all_tvWarmValue));
        assertArrayEquals(bytes(0x56, 0, 0, 0xAA), sent(click(tab, R.id.fragment_cct_all_imgbtnBlack)));
        assertArrayEquals(bytes(0x56, 255, 255, 0xAA), sent(click(tab, R.id.fragment_cct_all_imgbtnWarm)));
    }

    @Test
    public void cctBulbOpensOnTheLampsLevels() throws Exception {
        View tab = open(TabCCT_BulbActivity.class, 0x22, "TAB_CCT_CCT");  // the lamp is off: warm 0, cool 0
        assertEquals("0", text(tab, R.id.fragment_cct_bulb_tvLightValue));
        assertArrayEquals(bytes(0x56, 3, 0, 0xAA), sent(() -> step(tab.findViewById(R.id.fragment_cct_bulb_seekBar), KeyEvent.KEYCODE_DPAD_RIGHT)));
    }

    /** A camera preview frame (NV21) of one colour, given as Y, Cb and Cr. */
    private static byte[] preview(Camera.Size size, int y, int cb, int cr) {
        byte[] data = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(data, 0, size.width * size.height, (byte) y);
        for (int i = size.width * size.height; i < data.length; i += 2) {
            data[i] = (byte) cr;
            data[i + 1] = (byte) cb;
        }
        return data;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraSendsTheSoftenedCentreColourWhilePicking() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        View tab = open(TabRGBWActivity.class, 0x44, "TAB_RGB_CAMERA");
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Camera camera = ReflectionHelpers.getField(screen.getSupportFragmentManager().findFragmentByTag("TAB_RGB_CAMERA"), "camera");
        ShadowCamera shadow = shadowOf(camera);
        byte[] paleRed = preview(camera.getParameters().getPreviewSize(), 144, 114, 168);  // rgb(200, 120, 120)
        View pick = tab.findViewById(R.id.fragment_camera_btnColorPix);

        assertNull(sent(() -> shadow.invokePreviewCallback(paleRed)));  // manual mode: nothing until picking
        touch(pick, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        byte[] frame = sent(() -> shadow.invokePreviewCallback(paleRed));
        int shown = ((ColorDrawable) tab.findViewById(R.id.fragment_camera_tvColor).getBackground()).getColor();
        assertArrayEquals(bytes(0x78, Color.red(shown), Color.green(shown), Color.blue(shown), 0, 0xF0, 0xEE), frame);
        float[] hsv = new float[3];
        Color.colorToHSV(shown, hsv);
        assertTrue(hsv[1] >= 0.8f && Math.min(hsv[0], 360 - hsv[0]) < 10);  // saturation 0.4 softened to 0.8 and more, still red
        touch(pick, 0.5f, 0.5f, MotionEvent.ACTION_UP);
        assertNull(sent(() -> shadow.invokePreviewCallback(paleRed)));

        show("TAB_RGB_COLORS");  // leaving the tab lets the screen sleep again
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraOnAutoSendsEachFrameInTheOldFirmwaresFrame() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        lamp.version = 1;
        View tab = open(TabRGBActivity.class, 0x03, "TAB_RGB_CAMERA");
        tab.findViewById(R.id.fragment_camera_radioAuto).performClick();
        Camera camera = ReflectionHelpers.getField(screen.getSupportFragmentManager().findFragmentByTag("TAB_RGB_CAMERA"), "camera");
        byte[] frame = sent(() -> shadowOf(camera).invokePreviewCallback(preview(camera.getParameters().getPreviewSize(), 41, 240, 110)));
        int shown = ((ColorDrawable) tab.findViewById(R.id.fragment_camera_tvColor).getBackground()).getColor();
        assertArrayEquals(bytes(0x56, Color.red(shown), Color.green(shown), Color.blue(shown), 0, 0xAA), frame);
    }
}
