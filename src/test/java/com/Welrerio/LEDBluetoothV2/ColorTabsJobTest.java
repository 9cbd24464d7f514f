/*
 * Drives each job of the lamp control tabs under Robolectric and checks the exact frames the lamp
 * receives. Each test first sets the lamp's starting state. It then calls open(), which connects
 * the lamp, builds the screen class for a device type and shows a named tab. Next it acts as a
 * user would, with wheel touches, key steps on bars, clicks, long clicks or camera preview frames,
 * inside lamp.sent(), which captures the frame with the given lead byte that the action produces.
 * Expected frames are built with Lamp.bytes, often from what the screen then shows, so the display
 * and the output are checked against each other. The screen field is shared by open(), show() and
 * the camera tests, which read the camera out of the tab's fragment.
 */
package com.Welrerio.LEDBluetoothV2;

import static com.Welrerio.LEDBluetoothV2.lamp.Lamp.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.widget.TextView;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.Arrays;

/** Each job of the colour, white, CCT, brightness and camera tabs, in its control screen, on a stand-in lamp. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartApp.RealTabHost.class, StartApp.RealTabSpec.class, ColorTabsJobTest.CameraJpeg.class})
public class ColorTabsJobTest {

    /** The phone's JPEG encoder for camera frames, which Robolectric lacks: NV21 in, JPEG out. */
    @Implements(YuvImage.class)
    public static class CameraJpeg {
        /**
         * Robolectric fills this with the YuvImage being shadowed, so compressToJpeg reads that
         * image's own data, width and height.
         */
        @RealObject
        private YuvImage image;

        /**
         * Converts each pixel inside rect from NV21 to RGB, then JPEG-encodes the resulting bitmap
         * and returns whether the encode succeeded.
         */
        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            byte[] yuv = image.getYuvData();
            // chroma is the offset of the interleaved chroma plane, which follows the width*height
            // luma bytes.
            int width = image.getWidth(), chroma = width * image.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < rect.height(); y++) {
                for (int x = 0; x < rect.width(); x++) {
                    // Each 2x2 block of pixels shares one chroma pair, found at row py/2 of the
                    // chroma plane and byte 2*(px/2) in that row. On a 4x4 frame, pixel (3,1) uses
                    // uv = 16 + 0*4 + 1*2 = 18.
                    int px = rect.left + x, py = rect.top + y, uv = chroma + (py / 2) * width + (px / 2) * 2;
                    // NV21 puts V before U in each pair, and both are centred on 128. The & 255
                    // turns signed Java bytes into 0..255.
                    float l = yuv[py * width + px] & 255, v = (yuv[uv] & 255) - 128, u = (yuv[uv + 1] & 255) - 128;
                    // Full-range YCbCr to RGB weights. With Y 144, V +40 and U -14 the sums are
                    // 200.08, 120.26 and 119.19, giving rgb(200, 120, 119).
                    bitmap.setPixel(x, y, Color.rgb(clamp(l + 1.402f * v), clamp(l - 0.344f * u - 0.714f * v), clamp(l + 1.772f * u)));
                }
            }
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        private static int clamp(float value) {
            // Rounds to the nearest integer and clamps into 0..255, so -3.2 becomes 0 and 260.6
            // becomes 255.
            return Math.max(0, Math.min(255, Math.round(value)));
        }
    }

    // JUnit builds a new instance for each test, so every test gets a fresh lamp of type 0x44.
    // cctBulbOpensOnTheLampsLevels replaces it before open(), so the replacement is the lamp that
    // gets connected.
    private Lamp lamp = new Lamp("LEDBLE-1", "AA:00:00:00:00:01", 0x44);
    // Set by open() and read by show() and the camera tests, so show() can only follow open().
    private LEDControlTabFragmentActivityBase screen;

    /** Connects the lamp and opens the control screen the device list opens for its type, once loaded, on this tab. */
    private View open(Class<? extends LEDControlTabFragmentActivityBase> screenClass, int type, String tab) {
        // The lamp is connected before the screen is built for its type. The tab is then shown and
        // the view of what StartApp.tab gives for that tag is returned.
        StartApp.connect(lamp);
        screen = StartApp.control(screenClass, type, lamp);
        return show(tab);
    }

    private View show(String tab) {
        return StartApp.tab(screen, tab).getView();
    }

    /** The colour frame 56 r g b 00 F0 AA of the colour the colour tab's preview shows. */
    private static byte[] shownColour(View tab) {
        // Reads the background colour of the preview swatch, so the expected frame follows
        // whatever the screen currently shows.
        int c = ((ColorDrawable) tab.findViewById(R.id.fragment_rgb_wheel_tvColorPrivew).getBackground()).getColor();
        return bytes(0x56, Color.red(c), Color.green(c), Color.blue(c), 0, 0xF0, 0xAA);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Moves a bar one step as a user does, with the arrow keys. */
    private static void step(View bar, int code) {
        // Goes through onKeyDown like a hardware arrow key, so the SeekBar applies its own key
        // step and reports the change as coming from the user.
        bar.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static Runnable click(View root, int id) {
        // Wrapped as a Runnable so the click can run inside lamp.sent or lamp.quiet.
        return () -> root.findViewById(id).performClick();
    }

    @Test
    public void colourWheelAndBarSendTheScaledColour() {
        // The lamp starts pure red, which the RGB label must show before any touch.
        lamp.red = 255;
        View tab = open(TabRGBWActivity.class, 0x44, "TAB_RGB_COLORS");
        assertEquals("R:255 G:0 B:0", text(tab, R.id.fragment_rgb_wheel_rGBView1));  // the lamp's own colour
        // A touch at half the width and a tenth of the height down the wheel. The frame sent must
        // equal the colour the preview then shows.
        byte[] frame = lamp.sent(0x56, () -> StartApp.touch(tab.findViewById(R.id.fragment_rgb_wheel_hSVColorWheel1), 0.5f, 0.1f, MotionEvent.ACTION_DOWN));
        assertArrayEquals(shownColour(tab), frame);
        // The picked colour is rebuilt from the frame's bytes, each masked with & 255 because Java
        // bytes are signed.
        int picked = Color.rgb(frame[1] & 255, frame[2] & 255, frame[3] & 255);
        // One left step drops the brightness bar to 99, and a new frame carries the picked colour
        // at that brightness.
        frame = lamp.sent(0x56, () -> step(tab.findViewById(R.id.fragment_rgb_wheel_seekBarLight), KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("99", text(tab, R.id.fragment_rgb_wheel_tvLightValue));
        assertArrayEquals(shownColour(tab), frame);
        // The expected colour is the picked one run through the app's own brightness scaling at
        // 0.99. The preview and the frame must both match it.
        int scaled = smb.android.color.ColorUtils.withBrightness(picked, 0.99f);
        assertArrayEquals(bytes(0x56, Color.red(scaled), Color.green(scaled), Color.blue(scaled), 0, 0xF0, 0xAA), frame);
    }

    @Test
    public void colourSlotStoresAndRecallsItsColour() {
        View tab = open(TabRGBWActivity.class, 0x44, "TAB_RGB_COLORS");
        View wheel = tab.findViewById(R.id.fragment_rgb_wheel_hSVColorWheel1);
        // The first wheel touch sets the colour that the long-pressed slot then stores.
        byte[] stored = lamp.sent(0x56, () -> StartApp.touch(wheel, 0.1f, 0.5f, MotionEvent.ACTION_DOWN));
        // A long press stores the current colour in slot 1, whose label then reads 100%.
        tab.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs1).performLongClick();
        assertEquals("100%", text(tab, R.id.fragment_rgb_wheel_tvfish_cs1));
        // Moving the wheel elsewhere means recalling the slot has to send a different colour back.
        lamp.sent(0x56, () -> StartApp.touch(wheel, 0.9f, 0.5f, MotionEvent.ACTION_DOWN));
        // A plain click recalls the slot: the stored frame is sent again and the preview shows the
        // same colour.
        assertArrayEquals(stored, lamp.sent(0x56, click(tab, R.id.fragment_rgb_wheel_layoutfish_cs1)));
        assertArrayEquals(stored, shownColour(tab));
    }

    @Test
    public void colourEditPopupSendsTheConfirmedColour() {
        View tab = open(TabRGBWActivity.class, 0x44, "TAB_RGB_COLORS");
        // Clicking the RGB label opens the colour edit popup, which StartApp.popup returns.
        tab.findViewById(R.id.fragment_rgb_wheel_rGBView1).performClick();
        View popup = StartApp.popup();
        ((SeekBar) popup.findViewById(R.id.uc_pop_color_edit_seekBarRed)).setProgress(10);
        ((SeekBar) popup.findViewById(R.id.uc_pop_color_edit_seekBarGreen)).setProgress(128);
        ((SeekBar) popup.findViewById(R.id.uc_pop_color_edit_seekBarBlue)).setProgress(200);
        // Only the confirm button sends the colour set on the three bars.
        assertArrayEquals(bytes(0x56, 10, 128, 200, 0, 0xF0, 0xAA), lamp.sent(0x56, click(popup, R.id.uc_pop_color_edit_btnConfirm)));
        // 200/255 is 0.784, so the label shows 78.
        assertEquals("78", text(tab, R.id.fragment_rgb_wheel_tvLightValue));  // the colour's value, 200/255
    }

    @Test
    public void gvrgbWheelSendsItsSectorColour() {
        // Type 0xE3 opens TabRGBActivity, whose wheel has its own view ids.
        View tab = open(TabRGBActivity.class, 0xE3, "TAB_RGB_COLORS");
        View wheel = tab.findViewById(R.id.fragment_rgb_wheel_for_gvrgb_hSVColorWheel1);
        // A touch near the bottom centre of this wheel must send pure blue.
        assertArrayEquals(bytes(0x56, 0, 0, 255, 0, 0xF0, 0xAA), lamp.sent(0x56, () -> StartApp.touch(wheel, 0.5f, 0.95f, MotionEvent.ACTION_DOWN)));
    }

    @Test
    public void warmTabSendsTheLevelAndItsSlotsRecallIt() {
        // Level 128 of 255 is shown as 50%.
        lamp.white = 128;
        View tab = open(TabRGBWActivity.class, 0x44, "TAB_RGB_WARM");
        assertEquals("50%", text(tab, R.id.fragment_warmwhite_tvLightValue));  // the lamp's own level
        // The warm button sends the full level 255 in the fourth data byte, followed by 0F where
        // colour frames carry F0.
        assertArrayEquals(bytes(0x56, 0, 0, 0, 255, 0x0F, 0xAA), lamp.sent(0x56, click(tab, R.id.fragment_warmwhite_imgbtnWarm)));
        // Long-pressing slot 1 stores the current level, which is now 255.
        tab.findViewById(R.id.fragment_warmwhite_layoutfish_cs1).performLongClick();
        // The black button sends level 2.
        assertArrayEquals(bytes(0x56, 0, 0, 0, 2, 0x0F, 0xAA), lamp.sent(0x56, click(tab, R.id.fragment_warmwhite_imgbtnBlack)));
        // Clicking slot 1 sends the stored 255 again.
        assertArrayEquals(bytes(0x56, 0, 0, 0, 255, 0x0F, 0xAA), lamp.sent(0x56, click(tab, R.id.fragment_warmwhite_layoutfish_cs1)));
        tab.findViewById(R.id.fragment_warmwhite_layoutfish_cs2).performLongClick();  // keeps the recalled level
        assertEquals("100%", text(tab, R.id.fragment_warmwhite_tvfish_cs2));
    }

    @Test
    public void warmAndCoolTabsOfACctLampSendTheirLevel() {
        // A type 0x02 lamp gets a shorter frame, 56, warm, cool, AA, with no 00 F0 bytes.
        View warm = open(TabCCT_ALLActivity.class, 0x02, "TAB_RGB_WARM");
        assertArrayEquals(bytes(0x56, 255, 0, 0xAA), lamp.sent(0x56, click(warm, R.id.fragment_warmwhite_imgbtnWarm)));
        assertEquals("100%", text(warm, R.id.fragment_warmwhite_tvLightValue));
        // show() switches the same screen to the cool tab, whose warm-named button sets only the
        // cool byte.
        View cool = show("TAB_CCT_COOL");
        assertArrayEquals(bytes(0x56, 0, 255, 0xAA), lamp.sent(0x56, click(cool, R.id.fragment_coolwhite_imgbtnWarm)));
        // The black button on the cool tab sends both bytes as 0 and sets its label to 0%.
        assertArrayEquals(bytes(0x56, 0, 0, 0xAA), lamp.sent(0x56, click(cool, R.id.fragment_coolwhite_imgbtnBlack)));
        assertEquals("0%", text(cool, R.id.fragment_coolwhite_tvLightValue));
    }

    @Test
    public void brightnessTabOpensOnTheLampsLevelAndSendsTheBar() {
        // 153 of 255 is 60%, so the brightness label opens at 60%.
        lamp.white = 153;
        // Type 0x24 on TabRGBWActivity puts the brightness bar in the TAB_RGB_WARM tab.
        View tab = open(TabRGBWActivity.class, 0x24, "TAB_RGB_WARM");
        assertEquals("Brightness:60%", text(tab, R.id.activity_ctr_brightness_tvBrightness));
        View bar = tab.findViewById(R.id.activity_ctr_brightness_mySeekBarBrightness);
        // One right step raises the bar. Whatever percent results, the label and the frame must
        // follow it.
        byte[] frame = lamp.sent(0x56, () -> step(bar, KeyEvent.KEYCODE_DPAD_RIGHT));
        int percent = ((SeekBar) bar).getProgress();
        assertEquals("Brightness:" + percent + "%", text(tab, R.id.activity_ctr_brightness_tvBrightness));
        // The level byte is percent/100*255 truncated by the int cast, so 61% gives 155.55, sent
        // as 155.
        assertArrayEquals(bytes(0x56, 0, 0, 0, (int) (percent / 100f * 255), 0x0F, 0xAA), frame);
    }

    @Test
    public void cctWheelBarAndButtonsSendWarmAndCool() {
        View tab = open(TabCCT_ALLActivity.class, 0x02, "TAB_CCT_CCT");
        // Both channels start full, as the labels show.
        assertArrayEquals(bytes(0x56, 252, 252, 0xAA), lamp.sent(0x56, () -> step(tab.findViewById(R.id.fragment_cct_all_seekBar), KeyEvent.KEYCODE_DPAD_LEFT)));
        // One left step from full leaves each channel at 99%, which is 252 of 255 (252.45
        // truncated).
        assertEquals("99%", text(tab, R.id.fragment_cct_all_tvWarmValue));
        // A touch at the top centre of the cool colour wheel sets an even split.
        byte[] frame = lamp.sent(0x56, () -> StartApp.touch(tab.findViewById(R.id.fragment_cct_all_hSVCoolColor), 0.5f, 0f, MotionEvent.ACTION_DOWN));
        assertArrayEquals(bytes(0x56, 126, 126, 0xAA), frame);  // the wheel's top splits the level in two
        // 126 is half of the 252 level, shown as 50%.
        assertEquals("50%", text(tab, R.id.fragment_cct_all_tvWarmValue));
        // Black sends both channels as 0 and warm sends both at 255, whatever the wheel showed.
        assertArrayEquals(bytes(0x56, 0, 0, 0xAA), lamp.sent(0x56, click(tab, R.id.fragment_cct_all_imgbtnBlack)));
        assertArrayEquals(bytes(0x56, 255, 255, 0xAA), lamp.sent(0x56, click(tab, R.id.fragment_cct_all_imgbtnWarm)));
    }

    @Test
    public void cctBulbOpensOnTheLampsLevels() {
        // The lamp is replaced before open(), so the type 0x22 lamp is the one connected.
        lamp = new Lamp("LEDBLE-1", "AA:00:00:00:00:01", 0x22);
        lamp.white = 96;  // warm
        lamp.cold = 32;   // and cool: half the full level, three parts warm to one cool
        View tab = open(TabCCT_BulbActivity.class, 0x22, "TAB_CCT_CCT");
        // The level shown is the sum 96 + 32 = 128 of 255, shown as 50.
        assertEquals("50", text(tab, R.id.fragment_cct_bulb_tvLightValue));
        // 96/255 is 37.6%, shown as 38%, and 32/255 is 12.5%, shown as 13%.
        assertEquals("38%", text(tab, R.id.fragment_cct_bulb_tvWarmValue));
        assertEquals("13%", text(tab, R.id.fragment_cct_bulb_tvCoolValue));
        // one step up keeps the mix: 51 % of 255, three parts warm to one cool
        assertArrayEquals(bytes(0x56, 98, 33, 0xAA), lamp.sent(0x56, () -> step(tab.findViewById(R.id.fragment_cct_bulb_seekBar), KeyEvent.KEYCODE_DPAD_RIGHT)));
    }

    /** A camera preview frame (NV21) of one colour, given as Y, Cb and Cr. */
    private static byte[] preview(Camera.Size size, int y, int cb, int cr) {
        // NV21 holds width*height luma bytes plus half as many chroma bytes, so a 640x480 frame
        // takes 460800 bytes.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        // Every luma byte gets the same Y, so the whole frame is one colour.
        Arrays.fill(data, 0, size.width * size.height, (byte) y);
        // Each chroma pair is written Cr first, then Cb, the NV21 order that CameraJpeg reads back
        // as V then U.
        for (int i = size.width * size.height; i < data.length; i += 2) {
            data[i] = (byte) cr;
            data[i + 1] = (byte) cb;
        }
        return data;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraSendsTheSoftenedCentreColourWhilePicking() {
        // The camera permission is granted on the application before open(), so it is already held
        // when the tab starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        View tab = open(TabRGBWActivity.class, 0x44, "TAB_RGB_CAMERA");
        // Showing the camera tab sets FLAG_KEEP_SCREEN_ON on the screen's window.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The tab fragment's private camera field is read by reflection so that its shadow can
        // feed in preview frames.
        Camera camera = ReflectionHelpers.getField(screen.getSupportFragmentManager().findFragmentByTag("TAB_RGB_CAMERA"), "camera");
        ShadowCamera shadow = shadowOf(camera);
        // Y 144, Cb 114, Cr 168 decodes in CameraJpeg to rgb(200, 120, 119).
        byte[] paleRed = preview(camera.getParameters().getPreviewSize(), 144, 114, 168);  // rgb(200, 120, 120)
        View pick = tab.findViewById(R.id.fragment_camera_btnColorPix);

        // In manual mode a preview frame on its own sends no frame of any kind.
        assertTrue(lamp.quiet(Lamp.ANY, () -> shadow.invokePreviewCallback(paleRed)));  // manual mode: nothing until picking
        // Pressing the pick button starts picking. Preview frames now send the colour in a frame
        // with lead byte 0x78.
        StartApp.touch(pick, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        byte[] frame = lamp.sent(0x78, () -> shadow.invokePreviewCallback(paleRed));
        int shown = ((ColorDrawable) tab.findViewById(R.id.fragment_camera_tvColor).getBackground()).getColor();
        // The frame's colour bytes match the swatch and are followed by 00 F0 EE.
        assertArrayEquals(bytes(0x78, Color.red(shown), Color.green(shown), Color.blue(shown), 0, 0xF0, 0xEE), frame);
        float[] hsv = new float[3];
        Color.colorToHSV(shown, hsv);
        assertTrue(hsv[1] >= 0.8f && Math.min(hsv[0], 360 - hsv[0]) < 10);  // saturation 0.4 softened to 0.8 and more, still red
        // Releasing the pick button stops the sending again.
        StartApp.touch(pick, 0.5f, 0.5f, MotionEvent.ACTION_UP);
        assertTrue(lamp.quiet(Lamp.ANY, () -> shadow.invokePreviewCallback(paleRed)));

        show("TAB_RGB_COLORS");  // leaving the tab lets the screen sleep again
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraOnAutoSendsEachFrameInTheOldFirmwaresFrame() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With version 1 the expected frame is 56 r g b 00 AA, with no F0 byte.
        lamp.version = 1;
        View tab = open(TabRGBActivity.class, 0x03, "TAB_RGB_CAMERA");
        // In auto mode every preview frame sends, with no pick button held.
        tab.findViewById(R.id.fragment_camera_radioAuto).performClick();
        Camera camera = ReflectionHelpers.getField(screen.getSupportFragmentManager().findFragmentByTag("TAB_RGB_CAMERA"), "camera");
        // Y 41, Cb 240, Cr 110 decodes to rgb(16, 15, 239), a strong blue.
        byte[] frame = lamp.sent(0x56, () -> shadowOf(camera).invokePreviewCallback(preview(camera.getParameters().getPreviewSize(), 41, 240, 110)));
        int shown = ((ColorDrawable) tab.findViewById(R.id.fragment_camera_tvColor).getBackground()).getColor();
        assertArrayEquals(bytes(0x56, Color.red(shown), Color.green(shown), Color.blue(shown), 0, 0xAA), frame);
    }
}
