/*
 * Tests the scene editor, SceneActivity, against connected lamps from StartApp. Each test saves a
 * red and blue picture under a scene id, then opens the editor with the lamp MACs, the scene id
 * and the device type as extras. It then either drags a lamp marker and checks the colour frame
 * the lamp receives, or counts the lamp views before and after a group is split. The static
 * helpers here build the picture, drag a marker, collect lamp views and compare colours with JPEG
 * slack, and SceneFragmentTest reuses them.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Common.PrefsStore;
import com.Welrerio.LEDBluetoothV2.Data.LampBeanStore;
import com.Welrerio.LEDBluetoothV2.Data.SceneLampBean;
import com.Welrerio.LEDBluetoothV2.View.SceneLampView;
import com.Welrerio.LEDBluetoothV2.lamp.Lamp;
import com.aurora.LEDBlue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The scene editor's rules: a lamp takes the colour under its marker, or white in the top band. */
@RunWith(RobolectricTestRunner.class)
public class SceneActivityTest {

    /** A picture whose left half is red and right half blue. */
    static Bitmap redBlue() {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // Columns 0 to 49 are red and 50 to 99 are blue, so the colour boundary is the vertical
        // middle. A marker at a quarter or three quarters of the width lands well inside one
        // colour, away from JPEG smearing at the edge.
        for (int x = 0; x < 100; x++) for (int y = 0; y < 100; y++) bitmap.setPixel(x, y, x < 50 ? Color.RED : Color.BLUE);
        return bitmap;
    }

    /** Drags the lamp so that its marker (the bottom centre) ends at x, y of the content area. */
    static void drag(View lamp, View content, float x, float y) {
        int[] at = new int[2];
        content.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        // The start point is the marker, at the lamp's horizontal centre and bottom edge. Only y
        // gets the content area's on-screen top at[1] added, and the target y below gets the same
        // offset.
        float sx = lamp.getX() + lamp.getWidth() / 2f, sy = lamp.getY() + lamp.getHeight() + at[1];
        // All three events share timestamp t: down on the marker, one move straight to the target,
        // then up there.
        lamp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
        lamp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + at[1], 0));
        lamp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + at[1], 0));
    }

    static ArrayList<SceneLampView> lamps(RelativeLayout content) {
        ArrayList<SceneLampView> out = new ArrayList<>();
        // Only direct children that are SceneLampViews are collected, in child order. Other
        // children are skipped.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof SceneLampView) out.add((SceneLampView) content.getChildAt(i));
        }
        return out;
    }

    /** The pictures are stored as JPEG, so a colour comes back within a few steps. */
    static void assertRgb(Lamp lamp, int r, int g, int b) {
        // Each channel must be within 7 of the expected value. On failure, the message shows the
        // lamp's actual red, green and blue.
        assertTrue(lamp.red + "," + lamp.green + "," + lamp.blue,
                Math.abs(lamp.red - r) < 8 && Math.abs(lamp.green - g) < 8 && Math.abs(lamp.blue - b) < 8);
    }

    @Test
    public void lampTakesTheColourUnderItsMarkerOrWhiteInTheTopBand() throws Exception {
        Lamp[] lamp = {new Lamp("LEDBLE-0", "AA:00:00:00:00:01", 0x14)};
        StartApp.connect(lamp);
        App app = App.getInstance();
        // The picture is stored under the same id that the SceneUniId extra below names, in the
        // app's external Pictures directory.
        PrefsStore.getInstance().saveBitmap("s1", redBlue(), app.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        Intent intent = new Intent(app, SceneActivity.class)
                .putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(lamp[0].mac)))
                .putExtra("SceneUniId", "s1").putExtra("SceneName", "Test").putExtra("DeviceType", 0x14);
        SceneActivity activity = Robolectric.buildActivity(SceneActivity.class, intent).setup().get();
        RelativeLayout content = activity.findViewById(R.id.activity_scene_layout_Content);
        View scene = activity.findViewById(R.id.activity_scene_layout_SceneView1);
        SceneLampView view = lamps(content).get(0);
        // The height left over after a w-by-w square is taken as the top band. For example, a 400
        // by 600 view gives band 200, and the picture's middle row is 200 + 200 = 400.
        int w = scene.getWidth(), band = scene.getHeight() - w;

        // Each drag runs inside sent with command 0x56, the same code that received checks for the
        // white frame below. The lamp's colour fields are then compared.
        lamp[0].sent(0x56, () -> drag(view, content, w * 0.75f, band + w * 0.5f));   // over the blue half
        assertRgb(lamp[0], 0, 0, 255);
        lamp[0].sent(0x56, () -> drag(view, content, w * 0.25f, band + w * 0.5f));   // over the red half
        assertRgb(lamp[0], 255, 0, 0);
        // One pixel above the picture's top lies in the band. There the lamp must get a frame with
        // zero colour bytes and 0xFF white, and its white field must read 255.
        lamp[0].sent(0x56, () -> drag(view, content, w * 0.5f, band - 1));            // into the white band
        assertTrue(lamp[0].received(0x56, 0, 0, 0, 0xFF, 0x0F, 0xAA));
        assertEquals(255, lamp[0].white);
    }

    @Test
    public void manyNewLampsOpenAndAGroupRightOfTheMiddleSplitsIntoItsLamps() {
        // Only this lamp is placed and connected. The twelve ids built below are just passed as
        // DeviceUniIDs.
        StartApp.connect(new Lamp("LEDBLE-0", "AA:00:00:00:00:01", 0x14));
        App app = App.getInstance();
        PrefsStore.getInstance().saveBitmap("s2", redBlue(), app.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // The suffixes are hex digits 0 to b, giving twelve distinct ids from ...:10 to
            // ...:1b.
            ids.add("AA:00:00:00:02:1" + Integer.toHexString(i));
            if (i >= 5) continue;   // seven new lamps, placed a tenth of the screen apart, the last below the picture
            SceneLampBean bean = new SceneLampBean();   // five saved in one group right of the middle
            bean.setId(ids.get(i));
            bean.setSceneUniId("s2");
            bean.setDeviceUniId(ids.get(i));
            bean.setType(1);
            // All five saved beans share position 170, 300 in scene s2.
            bean.setX(170);
            bean.setY(300);
            new LampBeanStore(app).save(bean);
        }
        Intent intent = new Intent(app, SceneActivity.class).putStringArrayListExtra("DeviceUniIDs", ids)
                .putExtra("SceneUniId", "s2").putExtra("SceneName", "Test").putExtra("DeviceType", 0x14);
        SceneActivity activity = Robolectric.buildActivity(SceneActivity.class, intent).setup().get();
        RelativeLayout content = activity.findViewById(R.id.activity_scene_layout_Content);
        // Eight views: the five saved lamps show as one, and each of the seven unsaved lamps has
        // its own.
        assertEquals(8, lamps(content).size());
        // Only the grouped view holds more than one bean, so exactly one click opens the popup
        // used next.
        for (SceneLampView view : lamps(content)) if (view.getSceneLampBeans().size() > 1) view.performClick();
        StartApp.popup().findViewById(R.id.uc_pop_scene_splitgroup_textView1).performClick();   // the last one lands left of the edge
        // After the split, each of the five grouped lamps has its own view: 7 + 5 = 12.
        assertEquals(12, lamps(content).size());
    }
}
