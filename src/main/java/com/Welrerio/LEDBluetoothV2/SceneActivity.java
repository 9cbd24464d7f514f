/*
 * Lets the user place a marker for each device on a background picture and drives each device from
 * where its marker sits. onCreate loads the saved picture and lamp beans, then populateLamps gives
 * each group of beans sharing a position one marker view. The touch listener drags markers.
 * dragLamp samples the picture under the marker's bottom-centre and sends that colour to every
 * device in the marker; above the picture it sends brightness 255 instead. Dropping a marker near
 * another merges the groups, clicking a group offers a split, and Save stores every bean and any
 * changed picture.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Common.PrefsStore;
import com.Welrerio.LEDBluetoothV2.Data.LampBeanStore;
import com.Welrerio.LEDBluetoothV2.Data.SceneLampBean;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheetPopup;
import com.Welrerio.LEDBluetoothV2.View.SceneLampView;
import com.Welrerio.LEDBluetoothV2.View.SceneShaderView;
import com.Welrerio.LEDBluetoothV2.View.SceneView;
import com.aurora.LEDBlue.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import smb.android.controls.AutofitTextView;
import smb.android.controls.SMBActivityBase;
import smb.android.color.ColorUtils;

public class SceneActivity extends SMBActivityBase {
    private final SceneActivity activity = this;
    /**
     * Set only by setBackground. Save writes the picture to storage and reports
     * isBackgroundBitmapChange only when this is true.
     */
    private boolean backgroundChanged = false;
    private SceneView sceneView;
    private SceneShaderView shaderView;
    private RelativeLayout contentLayout;
    /**
     * Null until onCreate loads a saved picture or the user picks one. Dragging, recolouring, the
     * seek bar, lamp clicks and saving all do nothing useful while it is null.
     */
    private Bitmap background;
    private String sceneUniId;
    private int deviceType;
    private String[] deviceUniIds;
    /**
     * One view per group of beans at the same position. It stays null if populateLamps received no
     * groups.
     */
    private List<SceneLampView> lampViews;
    private SeekBar brightnessSeekBar;
    /**
     * Both sizes are static, so they are computed once from App's density when the class is first
     * loaded, e.g. 150 px at a density of 3.
     */
    private static final int lampWidth = (int) App.getInstance().dpToPx(50);
    private static final int lampHeight = (int) App.getInstance().dpToPx(50);
    /**
     * Set by selectLamp and read by the seek bar and the touch listener, so it must be non-null
     * once lamps exist. populateLamps guarantees this by selecting the first lamp.
     */
    private SceneLampView selectedLamp;
    private boolean cameraPermissionGranted = true;
    private boolean storagePermissionGranted = true;

    /**
     * The scene view's picture fills a square as wide as the view at its bottom. cutoffY is the
     * top of that square. Points above it are white mode (2) and points inside it are colour mode
     * (1). Example: a 1080 x 1600 view gives cutoffY 520, so y 300 returns 2 and y 900 returns 1.
     * The clamps keep y in 0..height, and only y decides the result. getPixelColorAt uses the same
     * test, so the two always agree on the band.
     */
    private int getColorMode(float x, float y){
        float sceneViewHeight = sceneView.getHeight();
        float sceneViewWidth = sceneView.getWidth();
        float cutoffY = sceneViewHeight - sceneViewWidth;
        if (y > sceneViewHeight) {
            y = sceneViewHeight;
        }
        if (y < 0) {
            y = 0;
        }
        if (y < cutoffY){
            //白色模式
            return 2;
        }else{
            return 1;
        }
    }

    /**
     * Maps a screen position to a picture pixel. Both axes are divided by the screen width because
     * the picture is shown as wide as the screen. Example: a 1080 px wide screen and a 540 x 540
     * picture map (565, 300) to pixel (282, 150). Integer division truncates. With no picture,
     * lamps start out white.
     */
    private int getBackgroundPixel(int x, int y, DisplayMetrics displayMetrics) {
        if (background == null) {
            return Color.WHITE;
        }
        int bitmapWidth = background.getWidth();
        int bitmapHeight = background.getHeight();
        int pixelX = x * bitmapWidth / displayMetrics.widthPixels;
        int pixelY = y * bitmapHeight / displayMetrics.widthPixels;
        // A lamp placed past the picture's edge takes the colour at that edge.
        return background.getPixel(Math.min(pixelX, bitmapWidth - 1), Math.min(pixelY, bitmapHeight - 1));
    }

    /**
     * Buckets beans whose x and y exactly equal the first bean of an existing bucket, keeping
     * first-appearance order. Each new bucket is created only when no bucket matches, so bucket
     * heads differ and a bean can join at most one bucket. Null or empty input returns null, and
     * populateLamps then creates no views.
     */
    private List<ArrayList<SceneLampBean>> groupByPosition(List<SceneLampBean> beans) {
        if (beans == null || beans.size() <= 0) {
            return null;
        }
        List<ArrayList<SceneLampBean>> result = new ArrayList<>(4);
        for (SceneLampBean bean: beans) {
            boolean added = false;
            if (result.size() > 0) {
                for (int i = 0; i < result.size(); i++) {
                    ArrayList<SceneLampBean> lampGroup = result.get(i);
                    if (bean.getX() == lampGroup.get(0).getX() &&
                            bean.getY() == lampGroup.get(0).getY()) {
                        lampGroup.add(bean);
                        result.set(i, lampGroup);
                        added = true;
                    }
                }
            }
            if (!added) {
                ArrayList<SceneLampBean> newLampGroup = new ArrayList<>(4);
                newLampGroup.add(bean);
                result.add(newLampGroup);
            }
        }
        return result;
    }

    /**
     * Builds one bean per device id. A bean already stored for this scene and device is reused
     * unchanged. A new bean is staggered down and to the right from (80, offsetY), where offsetY
     * is the picture's top: screen height minus width minus 137 dp of other UI. Only new beans
     * advance the stagger. Null or empty input returns null.
     */
    private List<SceneLampBean> createLampBeans(String[] deviceUniIDArray) {
        if (deviceUniIDArray == null || deviceUniIDArray.length <= 0) {
            return null;
        }
        List<SceneLampBean> lampBeanList = new ArrayList<>(4);
        LampBeanStore store = new LampBeanStore(activity);
        int posX = 80, posY = 0, sampleOffsetY = 0;
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Example: a 1080 x 1920 screen at density 3 gives 1920 - 1080 - 411 = 429. The first new
        // lamp sits at (80, 429) and samples the picture at (155, 150), because lampWidth and
        // lampHeight are 150 px.
        int offsetY = dm.heightPixels - dm.widthPixels - (int) App.getInstance().dpToPx(137);
        posY += offsetY;
        for (String deviceUniId : deviceUniIDArray) {
            // Load saved beans first
            SceneLampBean sceneLampBean = store.findDetails(sceneUniId, deviceUniId);
            if (sceneLampBean == null) {
                // No bean
                sceneLampBean = new SceneLampBean();
                sceneLampBean.setX(posX);
                sceneLampBean.setY(posY);
                sceneLampBean.setId(UUID.randomUUID().toString());
                sceneLampBean.setSceneUniId(sceneUniId);
                sceneLampBean.setEnabled(true);
                sceneLampBean.setDeviceUniId(deviceUniId);
                sceneLampBean.setType(1);
                sceneLampBean.setBrightness(0);
                sceneLampBean.setCoolBrightness(0);
                // Colors are sampled at the lamp's marker, measured from the picture's top, which
                // offsetY stands for: sampleOffsetY is posY less offsetY.
                sceneLampBean.setColor(getBackgroundPixel(lampWidth / 2 + posX, lampHeight + sampleOffsetY, dm));
                // All three steps advance together, so the next new lamp is at (188, 621) and
                // samples at y = 150 + 192.
                sampleOffsetY += dm.heightPixels / 10;
                posX += dm.widthPixels / 10;
                posY += dm.heightPixels / 10;
            }
            lampBeanList.add(sceneLampBean);
        }
        return lampBeanList;
    }

    /**
     * Builds a device-specific command from the colour's red, green and blue channels and sends it
     * to one device. Device types not listed here send nothing. For the first two groups of types,
     * a failed send closes the whole activity, even in the middle of a drag or seek. Types 68 and
     * 84 ignore the send result.
     */
    private void sendColor(int color, String targetDeviceUniId){
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        byte[] cmd = null;
        if (deviceType == 20 ||
                deviceType == 21 ||
                deviceType == 52 ||
                deviceType == 245 ||
                deviceType == 36 ||
                deviceType == 22) {
             cmd = LedCommandCodec.buildLevelCommand(r, g, b);
             if (!ConnectionManager.getInstance().sendData(targetDeviceUniId, cmd)) {
                 finish();
             }
        }else if (deviceType == 3) {
            cmd = LedCommandCodec.buildTripleCommand(r, g, b);
            if (!ConnectionManager.getInstance().sendData(targetDeviceUniId, cmd)) {
                finish();
            }
        } else if (deviceType == 68) {
            cmd = LedCommandCodec.buildTailedCommand(r, g, b, 0, (byte) 0xF0);
            ConnectionManager.getInstance().sendData(targetDeviceUniId, cmd);
        } else if (deviceType == 84) {
            cmd = LedCommandCodec.buildFourParamCommand(r, g, b, 0);
            ConnectionManager.getInstance().sendData(targetDeviceUniId, cmd);
        }
    }

    /**
     * A null bitmap, such as a failed decode in onActivityResult, is ignored and the old picture
     * stays. background must be assigned before the loop because getPixelColorAt reads it.
     */
    private void setBackground(Bitmap bitmap) {
        if (bitmap != null) {
            background = bitmap;
            sceneView.setImage(background);
            backgroundChanged = true;
            // Refresh colors of lamps
            for (int i = 0; i < lampViews.size(); i++) {
                SceneLampView view = lampViews.get(i);
                List<SceneLampBean> lampBeans = view.getSceneLampBeans();
                int sourceColor = getPixelColorAt(view.getX() + view.getWidth() / 2, view.getY() + view.getHeight());
                int type = getColorMode(view.getX() + view.getWidth() / 2, view.getY() + view.getHeight());
                if (type == 1) {
                    view.setColor(sourceColor);
                }
                for (int lampBeansIndex = 0; lampBeansIndex < lampBeans.size(); lampBeansIndex++) {
                    SceneLampBean lampBean = lampBeans.get(lampBeansIndex);
                    if (type == 1) {
                        lampBean.setColor(sourceColor);
                        lampBeans.set(lampBeansIndex, lampBean);
                    }
                }
                view.setSceneLampBeans(lampBeans);
            }
        }
    }

    /**
     * newX is the raw screen x and newY is the finger's y relative to contentLayout. The finger
     * point becomes the marker's bottom-centre. Clamping newY between the marker's height and the
     * scene view's height keeps the whole marker inside the scene.
     */
    private void dragLamp(View v, MotionEvent e, int[] location) {
        float newX = e.getRawX();

        float newY = (e.getRawY() - location[1]);

        float topLimit = 0 + v.getHeight();
        if (newY < topLimit) {
            newY = topLimit;
        }
        if (newY > sceneView.getHeight()) {
            newY = sceneView.getHeight();
        }

        float lampX = newX - v.getWidth() / 2;
        float lampY = newY - v.getHeight();
        v.setVisibility(View.VISIBLE);
        v.setX(lampX);
        v.setY(lampY);
        SceneLampView view = (SceneLampView) v;
        //更改文字显示
        if (deviceUniIds.length > 1) {
            List<SceneLampView> containers = new ArrayList<>(4);
            containers.addAll(lampViews);
            containers.remove(v);
            for (int i = 0; i < containers.size(); i++) {
                List<SceneLampBean> beans = containers.get(i).getSceneLampBeans();
                if (beans.size() > 1) {
                    containers.get(i).setText("G");
                }else{
                    containers.get(i).setText("");
                }
                float groupX = beans.get(0).getX();
                float groupY = beans.get(0).getY();

                if (Math.abs(lampX - groupX) < App.getInstance().dpToPx(15) &&
                        Math.abs(lampY - groupY) < App.getInstance().dpToPx(15)) {
                    // close enough, it should join this lamp's group
                    v.setX(groupX);
                    v.setY(groupY);
                    v.setVisibility(View.INVISIBLE);
                    containers.get(i).setText("G");
                }
            }
        }

        //底图不为空
        if (background != null) {
            //颜色设置变更
            int sourceColor = getPixelColorAt(v.getX() + v.getWidth() / 2, v.getY() + v.getHeight());
            // In the white band getPixelColorAt returns 255 rather than a colour, so type 2 always
            // pairs with sourceColor 255. That 255 is stored and sent as a full brightness below.
            int type = getColorMode(v.getX() + v.getWidth() / 2, v.getY() + v.getHeight());
            if (type == 1) {
                view.setColor(sourceColor);
                brightnessSeekBar.setProgress(getBrightnessOf(sourceColor));
            } else if (type == 2) {
                view.setColor(Color.YELLOW);
                brightnessSeekBar.setProgress(100);
            }

            // The magnifier is centred horizontally on the finger and shifted up by the marker's
            // height. Its image is a 100 dp crop of a fresh capture of the whole content layout.
            this.shaderView.setX(newX - this.shaderView.getWidth() / 2);
            this.shaderView.setY(newY - this.shaderView.getHeight() / 2 - v.getHeight());
            Bitmap target = com.lanlevio.camera.ImageUtils.captureView(contentLayout);
            target = com.lanlevio.camera.ImageUtils.addBorder(target);

            target = this.cropAroundPoint(target, newX, newY);
            shaderView.setBitmap(target);
            this.shaderView.setVisibility(View.VISIBLE);

            List<SceneLampBean> beans = view.getSceneLampBeans();
            for (int i = 0; i < beans.size(); i++) {
                SceneLampBean bean = beans.get(i);
                bean.setX(v.getX());
                bean.setY(v.getY());
                bean.setType(type);
                if (type == 1) {
                    // change color
                    bean.setColor(sourceColor);
                    // Every device in the group gets the same command. sendColor may finish the
                    // activity if a send fails.
                    sendColor(sourceColor, bean.getDeviceUniId());
                } else if (type == 2) {
                    bean.setBrightness(sourceColor);
                    sendBrightness(sourceColor, bean.getDeviceUniId());
                }
                beans.set(i, bean);
            }
            view.setSceneLampBeans(beans);
        }
    }

    /**
     * A new store is created for each bean saved.
     */
    private void saveLampBean(SceneLampBean bean) {
        LampBeanStore store = new LampBeanStore(activity);
        store.save(bean);
    }

    /**
     * Because of this shift, a selected lamp's getX and getY are offset from its bean's stored
     * position until restoreSelectedLampSize undoes the shift.
     */
    private void selectLamp(SceneLampView selected) {
        // The selected lamp is only enlarged when more than one lamp exists. The shift of 6 dp
        // left and 12 dp up keeps its bottom-centre in place, and restoreSelectedLampSize must undo
        // exactly this shift.
        if (lampViews.size() > 1) {
            ViewGroup.LayoutParams params = selected.getLayoutParams();
            params.height = (int) App.getInstance().dpToPx(50 + 12);
            params.width = (int) App.getInstance().dpToPx(50 + 12);
            selected.setX(selected.getX() - App.getInstance().dpToPx(6));
            selected.setY(selected.getY() - App.getInstance().dpToPx(12));
            selected.setLayoutParams(params);
        }
        selectedLamp = selected;
        List<SceneLampBean> sceneLampBeans = selected.getSceneLampBeans();
        // Only the first bean drives the seek bar. Type 2 maps a 0..255 brightness to 0..100, e.g.
        // 128 becomes 50. Type 1 uses the colour's HSV value. Any other type sets the seek bar to
        // 0.
        SceneLampBean selectedBean = sceneLampBeans.get(0);
        int brightness = 0;
        if (selectedBean.getType() == 2) {
            brightness = mapNumberFrom255To100(selectedBean.getBrightness());
        }else if (selectedBean.getType() == 1) {
            brightness = getBrightnessOf(selectedBean.getColor());
        }
        brightnessSeekBar.setProgress(brightness);
    }

    /**
     * Returns the picture pixel under a point in scene-view coordinates. In the white band it
     * returns the brightness 255, not a colour. Both axes use the same width-based scale because
     * the picture fills a square. Example: a 1080 x 1600 view and a 540 x 540 picture give cutoffY
     * 520, so (540, 1060) maps to pixel (270, 270). iY needs no lower clamp because y is at least
     * cutoffY here. background must be non-null once the point is below the cutoff.
     */
    private int getPixelColorAt(float x, float y) {
        float sceneViewHeight = sceneView.getHeight();
        float sceneViewWidth = sceneView.getWidth();
        float cutoffY = sceneViewHeight - sceneViewWidth;
        if (y > sceneViewHeight) {
            y = sceneViewHeight;
        }
        if (y < 0) {
            y = 0;
        }
        if (y < cutoffY){
            //白色模式
            return 255;
        }
        int bmWidth = background.getWidth();
        int bmHeight = background.getHeight();
        int iX = (int) (x * bmWidth / sceneViewWidth);
        int iY = (int) ((y - cutoffY) * bmWidth / sceneViewWidth);
        // A lamp split off past the left edge has a negative x.
        if (iX < 0) {
            iX = 0;
        }
        if (iX >= bmWidth) {
            iX = bmWidth - 1;
        }
        if (iY >= bmHeight) {
            iY = bmHeight - 1;
        }
        return background.getPixel(iX, iY);
    }

    /**
     * Returns the HSV value as a percentage, e.g. (128, 64, 0) has value 128/255 and gives 50.
     * Pure black is treated as value 1 and gives 100, so the seek bar never starts at 0 for a
     * colour lamp.
     */
    private int getBrightnessOf(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float value = hsv[2] == 0.0f ? 1.0f : hsv[2];
        return Math.round(value * 100);
    }

    /**
     * Picks the brightness command by device type and sends it to one device. Unknown types send
     * nothing. Unlike sendColor, a failed send never closes the activity.
     */
    private void sendBrightness(int brightness, String deviceUniId) {
        byte[] cmd = null;
        if (deviceType == 4) {
            cmd = LedCommandCodec.buildChecksummedCommand(0, 0, 0, brightness);
        } else if (deviceType == 20 ||
                deviceType == 21 ||
                deviceType == 52 ||
                deviceType == 245 ||
                deviceType == 36 ||
                deviceType == 22) {
            cmd = LedCommandCodec.buildModeCommand(brightness);
        } else if (deviceType == 2 ||
                deviceType == 18 ||
                deviceType == 34 ||
                deviceType == 50) {
            cmd = LedCommandCodec.buildPairCommand(brightness, 0);
        } else if (deviceType == 68) {
            cmd = LedCommandCodec.buildTailedCommand(0, 0, 0, brightness, (byte) 0x0F);
            ConnectionManager.getInstance().sendData(deviceUniId, cmd);
            return;
        } else if (deviceType == 84) {
            cmd = LedCommandCodec.buildFourParamCommand(0, 0, 0, brightness);
            ConnectionManager.getInstance().sendData(deviceUniId, cmd);
            return;
        } else {
            return;
        }
        ConnectionManager.getInstance().sendData(deviceUniId, cmd);
    }

    private int mapNumberFrom255To100(int fromNumber){
        // Integer division truncates, so 255 gives 100, 254 gives 99 and 2 gives 0.
        return fromNumber * 100 / 255;
    }

    /**
     * Runs on release after a drag. The ACTION_UP handler has already called selectLamp on the
     * dragged view, so its position here is shifted up-left by 6 and 12 dp. A marker snapped
     * exactly onto a group still passes the 15 dp test because 12 is less than 15. Only the first
     * match merges.
     */
    private void mergeLamp(View dragging, MotionEvent event, int[] location) {
        if (lampViews.size() > 1) {
            List<SceneLampView> containers = new ArrayList<>(4);
            containers.addAll(lampViews);
            containers.remove(dragging);
            for (int i = 0; i < containers.size(); i++) {
                List<SceneLampBean> beans = containers.get(i).getSceneLampBeans();
                SceneLampBean bean = beans.get(0);
                float groupX = bean.getX();
                float groupY = bean.getY();
                if (Math.abs(dragging.getX() - groupX) < App.getInstance().dpToPx(15) &&
                        Math.abs(dragging.getY() - groupY) < App.getInstance().dpToPx(15)) {
                    // The dragged view leaves both the list and the layout. Its beans are appended
                    // to the target's list. The target goes back at the end of lampViews and is
                    // selected, which enlarges it.
                    lampViews.remove(dragging);
                    lampViews.remove(containers.get(i));
                    contentLayout.removeView(dragging);
                    SceneLampView target = containers.get(i);
                    List<SceneLampBean> sceneLampBeans = target.getSceneLampBeans();
                    sceneLampBeans.addAll(((SceneLampView)dragging).getSceneLampBeans());
                    target.setSceneLampBeans(sceneLampBeans);
                    lampViews.add(target);
                    selectLamp(target);
                    return;
                }
            }
        }
    }

    /**
     * Keeps the first bean in the original view and gives each other bean its own new view. The
     * views step 50 dp at a time toward the emptier side and accumulate, so a view at x 800 in a
     * 1080 px layout at density 3 places the second and third beans at 650 and 500. The beans keep
     * their y. They are resampled at their new spot, but nothing is sent to the devices.
     */
    private void splitLamp(SceneLampView theView) {
        List<SceneLampBean> beans = theView.getSceneLampBeans();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(lampWidth, lampHeight);
        float newX = theView.getX(), newY = theView.getY();
        for (int i = 0; i < beans.size(); i++) {
            List<SceneLampBean> container = new ArrayList<>(4);
            if (i == 0) {
                container.add(beans.get(i));
                theView.setSceneLampBeans(container);
            } else {
                SceneLampBean newBean = beans.get(i);
                // The side is judged by the original view's position once, so all new views step
                // the same way even if they pass the far edge.
                if (theView.getX() > contentLayout.getWidth() / 2) {
                    // slide to left
                    newX -= App.getInstance().dpToPx(50);
                } else {
                    newX += App.getInstance().dpToPx(50);
                }
                newBean.setX(newX);
                int sourceColor = getPixelColorAt(newBean.getX() + theView.getWidth() / 2, newBean.getY() + theView.getHeight());
                int type = getColorMode(newBean.getX() + theView.getWidth() / 2, newBean.getY() + theView.getHeight());
                newBean.setType(type);
                if (type == 1) {
                    newBean.setColor(sourceColor);
                }
                // The new list is the bean's only container. The original view was already given a
                // list holding just the first bean when i was 0.
                container.add(newBean);

                SceneLampView newLamp = new SceneLampView(activity);
                contentLayout.addView(newLamp, params);
                newLamp.setX(newBean.getX());
                newLamp.setY(newBean.getY());

                newLamp.setSceneLampBeans(container);

                if (type == 1) {
                    newLamp.setColor(sourceColor);
                } else if (type == 2) {
                    newLamp.setColor(Color.YELLOW);
                }

                newLamp.setOnTouchListener(lampTouchListener);
                newLamp.setOnClickListener(lampClickListener);
                lampViews.add(newLamp);
            }
        }
    }

    /**
     * Rebuilds all marker views from the groups, removing any old views first. Each view takes its
     * position and colour from its group's first bean: colour for type 1, yellow for type 2, and
     * the view's default for other types. Selecting the first lamp sets selectedLamp, which the
     * listeners rely on. An empty input returns before any of this.
     */
    private void populateLamps(List<ArrayList<SceneLampBean>> beans){
        if (beans == null || beans.size() <= 0) {
            return;
        }
        if (lampViews == null) {
            lampViews = new ArrayList<>(4);
        } else {
            for (SceneLampView lamp: lampViews) {
                contentLayout.removeView(lamp);
            }
            lampViews.clear();
        }
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(lampWidth, lampHeight);
        for (ArrayList<SceneLampBean> bean: beans) {
            SceneLampView view = new SceneLampView(activity);
            contentLayout.addView(view, params);
            float x = bean.get(0).getX();
            float y = bean.get(0).getY();
            view.setX(x);
            view.setY(y);
            view.setSceneLampBeans(bean);
            if (bean.get(0).getType() == 1) {
                view.setColor(bean.get(0).getColor());
            } else if (bean.get(0).getType() == 2) {
                view.setColor(Color.YELLOW);
            }
            view.setOnTouchListener(lampTouchListener);
            view.setOnClickListener(lampClickListener);
            lampViews.add(view);
        }
        selectLamp(lampViews.get(0));
    }

    /**
     * The SceneName extra must be present because toString is called on it. background is set
     * before this runs, so a saved picture shows at once.
     */
    private void initViews() {
        contentLayout = (RelativeLayout)findViewById(R.id.activity_scene_layout_Content);
        sceneView = (SceneView)findViewById(R.id.activity_scene_layout_SceneView1);
        shaderView = (SceneShaderView) findViewById(R.id.activity_scene_layout_ShaderView1);
        ImageButton cancelButton = (ImageButton)findViewById(R.id.activity_scene_layout_btnBack);
        ImageButton selectPictureButton = (ImageButton)findViewById(R.id.activity_scene_layout_btnSelPic);
        AutofitTextView tvTitle = (AutofitTextView)findViewById(R.id.activity_scene_layout_tvTitle);
        tvTitle.setText(activity.getIntent().getCharSequenceExtra("SceneName").toString());
        Button saveButton = (Button)findViewById(R.id.activity_scene_layout_btnSave);
        brightnessSeekBar = (SeekBar) findViewById(R.id.activity_scene_layout_seekBar1);
        if (background != null) {
            sceneView.setImage(background);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic progress changes from selectLamp and dragLamp are ignored here, so
                // they send nothing.
                if (fromUser && SceneActivity.this.background != null) {
                    List<SceneLampBean> beans = selectedLamp.getSceneLampBeans();
                    // Each change rescales the picture's original colour under the lamp rather
                    // than the current colour, so repeated moves do not compound. Type 2 maps
                    // progress to 0..255, e.g. 50 becomes 127.
                    int originalColor = getPixelColorAt(selectedLamp.getX() + selectedLamp.getWidth() / 2,
                            selectedLamp.getY() + selectedLamp.getHeight());
                    for (int beansIndex = 0; beansIndex < beans.size(); beansIndex++) {
                        SceneLampBean bean = beans.get(beansIndex);
                        if (bean.getType() == 1) {
                            float localBrightness = ((float)progress)/100;
                            int newColor = ColorUtils.withBrightness(originalColor, localBrightness);
                            bean.setColor(newColor);
                            // The view shows the colour of the last type-1 bean processed.
                            selectedLamp.setColor(newColor);
                            sendColor(newColor, bean.getDeviceUniId());
                        } else if (bean.getType() == 2) {
                            int brightness = progress * 255 / 100;
                            bean.setBrightness(brightness);
                            sendBrightness(brightness, bean.getDeviceUniId());
                        }
                        beans.set(beansIndex, bean);
                    }
                    selectedLamp.setSceneLampBeans(beans);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        selectPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    showImageSourceDialog();
                } else {
                    Toast.makeText(activity, activity.getText(R.string.scene_notStorage), Toast.LENGTH_SHORT).show();
                }
            }
        });
        //保存
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a picture nothing is stored, and the activity finishes without setting a
                // result. With a picture, every bean of every lamp is stored before the picture.
                if (background != null) {
                    for (SceneLampView lamp : lampViews) {
                        for (SceneLampBean bean : lamp.getSceneLampBeans()) {
                            saveLampBean(bean);
                        }
                    }
                    Intent intent = new Intent();
                    if (backgroundChanged) {
                        File theSaveDirectory = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        // If the pictures directory is unavailable, the beans are already stored
                        // but the activity stays open and reports no result.
                        if (theSaveDirectory == null) {
                            Toast.makeText(activity,  activity.getText(R.string.scene_notStorage), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        intent.putExtra("isBackgroundBitmapChange", backgroundChanged);
                        PrefsStore.getInstance().saveBitmap(sceneUniId, background, theSaveDirectory);
                    }
                    intent.putExtra("isSave", true);
                    // Result code 3 with isSave true tells the caller the scene was saved.
                    activity.setResult(3, intent);
                } else {
                    Toast.makeText(activity, "cannot save", Toast.LENGTH_LONG).show();
                }
                activity.finish();
            }
        });
    }

    /**
     * The width check makes this a no-op for a lamp that was never enlarged, such as when only one
     * lamp exists. That check keeps the 6 and 12 dp shift from being applied twice.
     */
    private void restoreSelectedLampSize() {
        if (selectedLamp == null) {
            return;
        }
        if (selectedLamp.getLayoutParams().width != lampWidth) {
            ViewGroup.LayoutParams params = selectedLamp.getLayoutParams();
            params.height = lampHeight;
            params.width = lampWidth;
            selectedLamp.setX(selectedLamp.getX() + App.getInstance().dpToPx(6));
            selectedLamp.setY(selectedLamp.getY() + App.getInstance().dpToPx(12));
            selectedLamp.setLayoutParams(params);
        }
    }

    /**
     * Menu id 1 opens the gallery and id 2 opens the camera.
     */
    private void showImageSourceDialog() {
        ArrayList<MenuItem> actionItems = new ArrayList<>();
        actionItems.add(new MenuItem(1, (String) activity.getText(R.string.scene_profiles_selectedepot)));
        actionItems.add(new MenuItem(2, (String) activity.getText(R.string.scene_profiles_selectecamera)));
        ActionSheetPopup popup = new ActionSheetPopup(activity) {
            @Override
            public void onItemSelected(int position, MenuItem item) {
                if (item.id == 1) {
                    openGallery();
                } else if (item.id == 2) {
                    openCamera();
                }
            }
        };
        popup.setItems(actionItems);
        popup.show(contentLayout);
    }

    /**
     * Without the camera permission, this only requests it and returns. onRequestPermissionsResult
     * with code 111 then starts the camera itself. The rationale dialog requests the permission
     * whichever button is pressed.
     */
    @TargetApi(23)
    private void openCamera() {
        if (Build.VERSION.SDK_INT >= 23) {
            int permission = checkSelfPermission(Manifest.permission.CAMERA);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    showOkDialog("", getString(R.string.permission_camere), new ConfirmCallback() {
                        @Override
                        public void onResult(boolean ok) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 111);
                        }
                    });
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 111);
                }
                return;
            }
        }
        // The camera writes temp.jpg in the external storage root. Result code 2 then sends that
        // file to cropping.
        Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));//创建Uri
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //指定照片保存路径
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(cameraIntent, 2);
    }

    /**
     * Same permission flow as openCamera, with code 112. The picker's answer arrives as request
     * 25.
     */
    @TargetApi(23)
    private void openGallery() {
        if (Build.VERSION.SDK_INT >= 23) {
            int permission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showOkDialog("", getString(R.string.permission_store2), new ConfirmCallback() {
                        @Override
                        public void onResult(boolean ok) {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 112);
                        }
                    });
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 112);
                }
                return;
            }
        }
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 25);
    }

    /**
     * Adding offset and then subtracting it leaves the corner at the truncated point. For example,
     * centerX 300.7 with offset 150 gives 450 - 150 = 300. So the returned 100 dp square has its
     * top-left corner at the given point. Only negative x is clamped, and Bitmap.createBitmap
     * needs the whole square inside img.
     */
    public Bitmap cropAroundPoint(Bitmap img, float centerX, float centerY) {
        if (centerX < 0) {
            centerX = 0;
        }
        int widthOfCrop = (int) App.getInstance().dpToPx(100);
        int offset = widthOfCrop / 2;
        return Bitmap.createBitmap(img, (int) (centerX + offset) - offset,
                (int) (centerY + offset) - offset, widthOfCrop, widthOfCrop, null, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled crop finds no temp1.jpg below, and the background stays as it was.
        if (requestCode == 1) { // 取景器返回的头像
            // The file is deleted once decoded. A null decode leaves the background as it was.
            File temp = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            Uri uri = Uri.fromFile(temp);
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                Bitmap bm = BitmapFactory.decodeStream(in);
                temp.delete();
                setBackground(bm);
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) { // 照相机程序返回的图片 裁剪图片
            Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
            Uri outUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp1.jpg"));
            Intent cropIntent = com.lanlevio.camera.ImageUtils.createCropIntent(uri, outUri);
            startActivityForResult(cropIntent,3);
        } else if (requestCode == 3) { // 裁剪后的返回的图片
            File previousTemp = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            if (previousTemp.exists()) {
                previousTemp.delete();
            }
            File temp = new File(Environment.getExternalStorageDirectory(), "temp1.jpg");
            Uri uri = Uri.fromFile(temp);
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                Bitmap bm = BitmapFactory.decodeStream(in);
                temp.delete();
                setBackground(bm);
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        } else if (requestCode == 25) { // 相册返回的图片 裁剪图片
            // The picked content URI is turned into a file path through its DATA column, because
            // the crop intent is built from file URIs. A missing cursor or path ends the flow
            // silently.
            if (data != null) {
                Uri uri = data.getData();
                String[] proj = { MediaStore.Images.Media.DATA };
                Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null);
                if (cursor == null) {
                    return;
                }
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(proj[0]);
                String path = cursor.getString(columnIndex);
                cursor.close();
                if (path == null) {
                    return;
                }
                uri = Uri.fromFile(new File(path));
                Uri outUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp1.jpg"));
                Intent cropIntent = com.lanlevio.camera.ImageUtils.createCropIntent(uri, outUri);
                startActivityForResult(cropIntent, 3);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_layout);
        // Every command goes through ConnectionManager, so without it the screen closes at once.
        if (ConnectionManager.getInstance() == null) {
            activity.finish();
            return;
        }
        // The DeviceUniIDs and SceneUniId extras are required. sceneUniId must be set before
        // createLampBeans, because beans are looked up and stamped with it.
        ArrayList<String> arrayList = getIntent().getStringArrayListExtra("DeviceUniIDs");
        deviceUniIds = new String[arrayList.size()];
        deviceUniIds = arrayList.toArray(deviceUniIds);
        sceneUniId = getIntent().getCharSequenceExtra("SceneUniId").toString();
        deviceType = getIntent().getIntExtra("DeviceType", 0);
        File theSaveDirectory = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (theSaveDirectory == null) {
            activity.finish();
            return;
        }
        background = PrefsStore.getInstance().loadBitmap(sceneUniId, theSaveDirectory);
        // initViews must run before populateLamps. populateLamps adds views to contentLayout and,
        // through selectLamp, sets the seek bar, and both are found in initViews.
        initViews();
        List<ArrayList<SceneLampBean>> groupedBeans = groupByPosition(createLampBeans(deviceUniIds));
        populateLamps(groupedBeans);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation and finishes only on OK. Returning true stops the default
        // back handling either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showConfirmDialog(activity.getString(R.string.scene_notSave),activity.getString(R.string.scene_notSaveContent),
                    new ConfirmCallback() {
                        @Override
                        public void onResult(boolean ok) {
                            if(ok) {
                                SceneActivity.this.finish();
                            }}});
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 111) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));//创建Uri
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                //指定照片保存路径
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(cameraIntent, 2);
                cameraPermissionGranted = true;
            }else{
                cameraPermissionGranted = false;
                Toast.makeText(this,getString(R.string.permission_camere), Toast.LENGTH_SHORT).show();
            }
        }else if(requestCode == 112){
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 有权限
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 25);
            }else{
                storagePermissionGranted = false;
                Toast.makeText(this,getString(R.string.apply_permission_store), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * One listener, and so one popup field, is shared by all lamps, so opening a popup dismisses
     * any earlier one. Only a group of more than one bean gets the split popup, and nothing
     * happens without a picture.
     */
    private View.OnClickListener lampClickListener = new View.OnClickListener() {
        private PopupWindow popup;

        @Override
        public void onClick(final View v) {
            if (background == null) {
                return;
            }
            if (((SceneLampView)v).getSceneLampBeans().size() > 1) {
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                }
                LayoutInflater inflater = activity.getLayoutInflater();
                // Draw Splits, actually a popup window
                View drawView = inflater.inflate(R.layout.uc_pop_scene_splitgroup, null);
                // Measuring with zero specs, which is UNSPECIFIED, gives the popup's natural size
                // before it is shown. That size is used for the offsets.
                drawView.measure(0, 0);
                TextView splitText = (TextView) drawView.findViewById(R.id.uc_pop_scene_splitgroup_textView1);
                splitText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (popup != null && popup.isShowing()) {
                            popup.dismiss();
                        }
                        splitLamp((SceneLampView) v);
                    }
                });
                popup = new PopupWindow(drawView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.scene_popbg));
                int offsetX = popup.getContentView().getMeasuredWidth();
                int offsetY = popup.getContentView().getMeasuredHeight();
                // showAsDropDown places the popup below its anchor. These offsets centre it over
                // the lamp, 2 dp left, and lift it above the lamp with a 7 dp gap. Example: a 150
                // px lamp and a 240 x 90 popup at density 3 give offsets -51 and -261.
                offsetX = v.getWidth() / 2 - offsetX / 2 - (int) (App.getInstance().dpToPx(2));
                offsetY = 0 - v.getHeight() - offsetY - (int) (App.getInstance().dpToPx(7));
                popup.showAsDropDown(v, offsetX, offsetY);
            }
        }
    };

    /**
     * One instance serves every lamp, so dragging, moved and the start point are shared across
     * lamps. Returning false lets the view's own handling run, so a tap still reaches
     * lampClickListener.
     */
    private View.OnTouchListener lampTouchListener = new View.OnTouchListener() {
        boolean dragging = false;
        float startX = 0;
        float startY = 0;
        boolean moved = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int[] location = new int[2];
            contentLayout.getLocationOnScreen(location);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // restore the previously selected lamp's size
                    restoreSelectedLampSize();
                    startX = event.getX();
                    startY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    moved = false;
                    selectLamp((SceneLampView)v);
                    // Consuming the release after a drag keeps the view from treating it as a
                    // click, so no split popup appears after a drop.
                    if (dragging) {
                        shaderView.setVisibility(View.GONE);
                        dragging = false;
                        mergeLamp(v, event, location);
                        return true;
                    }
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The selected lamp needs a 15 dp move before its first drag step, while any
                    // other lamp needs more than 10 px. Once moved is set, every later move drags
                    // with no threshold until release.
                    if (selectedLamp.equals(v)) {
                        if (!moved &&
                                !(Math.abs(event.getX() - startX) > App.getInstance().dpToPx(15)) &&
                                !(Math.abs(event.getY() - startY) > App.getInstance().dpToPx(15))) {
                            break;
                        }
                    } else {
                        if (!(Math.abs(event.getX() - startX) > 10) && !(Math.abs(event.getY() - startY) > 10)) {
                            break;
                        }
                    }
                    // past the threshold: drag the lamp
                    dragging = true;
                    moved = true;
                    dragLamp(v, event, location);
                    break;
            }
            return false;
        }
    };
}
