/*
 * Drives the Scene tab of TabRGBWActivity against two connected lamps. open() sets the fragment's
 * first-run flag, registers the media provider, connects the lamps, opens the control screen
 * through StartApp and switches to the last tab. It leaves the scene grid and lamps in fields that
 * find and apply read. The tests check the seeded scenes and the frames that applying one sends,
 * build a scene from a camera photo through the crop step, naming dialog and SceneActivity editor,
 * and delete a scene by long press. The TabHost shadows from StartApp are configured so the real
 * tabs exist.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Common.PrefsStore;
import com.Welrerio.LEDBluetoothV2.Data.LampBeanStore;
import com.Welrerio.LEDBluetoothV2.Data.SceneStore;
import com.Welrerio.LEDBluetoothV2.lamp.Lamp;
import com.aurora.LEDBlue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The Scene tab of the RGBW control screen on stand-in lamps: default scenes, a new scene from a photo, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartApp.RealTabHost.class, StartApp.RealTabSpec.class})
public class SceneFragmentTest {

    // These are set by open(), so each test must call it first.
    Lamp[] lamps;
    TabRGBWActivity host;
    GridView grid;

    void open(int type) {
        // With the first-run flag set, the tab writes its default scenes, and the tests expect
        // three of them.
        PrefsStore.getInstance().setIsFirst("LEDSceneFragment", true);   // a fresh install
        // The media provider answers calls to the MediaStore authority, which the photo test's
        // camera path reaches.
        Robolectric.setupContentProvider(StartApp.Media.class, MediaStore.AUTHORITY);
        lamps = new Lamp[]{new Lamp("LEDBLE-0", "AA:00:00:00:00:01", type), new Lamp("LEDBLE-1", "AA:00:00:00:00:02", type)};
        StartApp.connect(lamps);
        host = StartApp.control(TabRGBWActivity.class, type, lamps);
        TabWidget tabs = ((TabHost) host.findViewById(android.R.id.tabhost)).getTabWidget();
        tabs.getChildTabViewAt(tabs.getTabCount() - 1).performClick();   // the Scene tab
        // Ten milliseconds of looper and real time let the fragment fill its grid.
        StartApp.idle(10);
        grid = host.findViewById(R.id.fragment_scene_gridView1);
    }

    int find(String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each cell is built fresh with a null convertView and matched by its label text. The
            // first match's position is returned, or -1 when no scene has the name.
            TextView text = grid.getAdapter().getView(i, null, grid).findViewById(R.id.uc_cell_scene_item_textView1);
            if (name.equals(text.getText().toString())) return i;
        }
        return -1;
    }

    /** Taps the scene with the name and waits until each lamp got its frames. */
    void apply(String name) {
        // Frame counts are taken before the tap, so the wait ends only once both lamps have a new
        // frame. The extra 100 ms lets any further frames arrive before the asserts.
        int[] before = {lamps[0].frames().size(), lamps[1].frames().size()};
        grid.getAdapter().getView(find(name), null, grid).performClick();
        StartApp.until(() -> lamps[0].frames().size() > before[0] && lamps[1].frames().size() > before[1]);
        StartApp.idle(100);
    }

    static void writeJpeg(String name, Bitmap bitmap) throws Exception {
        // The bitmap is written as a full-quality JPEG into the external storage root, where the
        // photo test places the camera and crop results before returning them.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), name))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    @Test
    public void sceneTabSeedsTheDefaultScenesAndAppliesOne() throws Exception {
        open(0x14);
        // There are four cells: the three seeded scenes plus the last cell, which the photo test
        // taps to add a scene.
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals(3, new SceneStore(host).getAll().size());
        apply("Dusk");
        for (Lamp lamp : lamps) assertTrue(lamp.received(0x56, 0xFF, 0xFF, 0x00, 0x00, 0xF0, 0xAA));
        apply("Steppe");
        for (Lamp lamp : lamps) assertTrue(lamp.received(0x56, 0x00, 0x00, 0xFF, 0x00, 0xF0, 0xAA));
    }

    @Test
    public void newSceneFromAPhotoWithTwoLampsOnTwoColoursIsSavedAndApplied() throws Exception {
        open(0x44);   // RGBW lamps: each lamp gets its own colour frame
        // Camera permission is granted so that choosing the camera leads straight to the capture
        // intent checked below.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).performClick();
        StartApp.pick(host.getString(R.string.scene_profiles_selectecamera));
        ShadowActivity shadow = shadowOf(host);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Each file is written before its result is delivered, so each step finds its picture when
        // it runs.
        writeJpeg("temp.jpg", SceneActivityTest.redBlue());
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        writeJpeg("temp1.jpg", SceneActivityTest.redBlue());
        shadow.receiveResult(crop, Activity.RESULT_OK, null);

        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(name).getView()).setText("Flag");
        // The positive button takes the name, and the fragment then starts the editor intent read
        // next.
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.idle(10);
        Intent edit = shadow.getNextStartedActivityForResult().intent;
        // The editor is built as its own activity from the intent the fragment started.
        SceneActivity editor = Robolectric.buildActivity(SceneActivity.class, edit).setup().get();
        RelativeLayout content = editor.findViewById(R.id.activity_scene_layout_Content);
        int w = content.getWidth(), band = content.getHeight() - w;
        lamps[0].sent(0x56, () -> SceneActivityTest.drag(SceneActivityTest.lamps(content).get(0), content, w * 0.25f, band + w * 0.5f));
        // The second lamp goes three quarters across, into the blue half, and three quarters down
        // the picture.
        lamps[1].sent(0x56, () -> SceneActivityTest.drag(SceneActivityTest.lamps(content).get(1), content, w * 0.75f, band + w * 0.75f));
        SceneActivityTest.assertRgb(lamps[0], 255, 0, 0);   // the second lamp's drag left the first as it was
        editor.findViewById(R.id.activity_scene_layout_btnSave).performClick();
        assertTrue(editor.isFinishing());
        // Returning the editor's result code and intent to the host is what lets the grid show the
        // new scene.
        shadow.receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        // Five cells: the four from before plus Flag.
        assertEquals(5, grid.getAdapter().getCount());
        // Dusk is applied first so that both lamps change, and the colours checked afterwards must
        // come from Flag's frames.
        apply("Dusk");
        apply("Flag");
        SceneActivityTest.assertRgb(lamps[0], 255, 0, 0);
        SceneActivityTest.assertRgb(lamps[1], 0, 0, 255);
    }

    @Test
    public void longPressDeleteRemovesTheSceneItsPictureAndItsLamps() throws Exception {
        open(0x14);
        String id = new SceneStore(host).getAll().get(0).getUniId();
        // The first scene's picture file is named by its unique id in the Pictures directory.
        File picture = new File(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES), id);
        assertTrue(picture.exists());
        int position = find(new SceneStore(host).getAll().get(0).getName());
        grid.getAdapter().getView(position, null, grid).performLongClick();
        StartApp.pick(host.getString(R.string.txt_delete));
        // Deleting must drop a grid cell (4 to 3), a stored scene (3 to 2), the picture file and
        // the lamp details saved under that scene's id.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(2, new SceneStore(host).getAll().size());
        assertFalse(picture.exists());
        assertNull(new LampBeanStore(host).findDetails(id, lamps[0].mac));
    }
}
