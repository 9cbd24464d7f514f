/*
 * Bound service that turns microphone loudness into a brightness-scaled color. onCreate starts an
 * EffectController and a VolumeMeter. The meter's level callback clamps each level to -0.3..1.2,
 * widens the observed lowest/highest range and derives a percentage from that range with
 * clampedLerp. It then applies the percentage as brightness to the controller's current color and
 * reports both to the LevelListener. A Timer resets the range every 20 seconds, and onUnbind stops
 * the timer, controller and meter. Clients use RecordBinder to set sensitivity, effect settings
 * and the listener.
 */
package com.Welrerio.LEDBluetoothV2.Record;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lanlevio.camera.MathUtils;
import smb.android.color.ColorUtils;

import java.util.Timer;
import java.util.TimerTask;

public class RecordService extends Service {

    RecordBinder binder;
    EffectController effectController;
    VolumeMeter volumeMeter;


    public interface LevelListener {
        void onLevelChanged(int color, float level);
    }

    public class RecordBinder extends Binder{//绑定类，用于进行通讯

        public void setSensitivity(int sensitivity){
            RecordService.this.setSensitivity(sensitivity);
        }
        /**
         * A null id array leaves the previous ids in place, while mode and brightness are always
         * replaced.
         */
        public void configure(int effectMode, int brightness, String[] deviceUniIds) {
            if (deviceUniIds!=null) {
                RecordService.this.deviceUniIds = deviceUniIds;
            }
            RecordService.this.effectMode = effectMode;
            RecordService.this.brightness = brightness;
        }

        public void setLevelListener(LevelListener listener) {
            RecordService.this.levelListener = listener;
        }
    }

    /**
     * Both start inverted, lowest at the top clamp and highest at the bottom, so the first level
     * sets both bounds.
     */
    float lowestLevel = 1.2f;
    float highestLevel = -0.3f;


    String[] deviceUniIds = null;
    int effectMode = 0;
    int brightness = 255;

    Timer timer;


    public void restartTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        // A delay of 0 and a period of 20000 ms reset the range at once and then every 20 seconds,
        // on the Timer's own thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                lowestLevel = 1.2f;
                highestLevel = -0.3f;

            }
        }, 0, 1000 * 20);
    }

    public void setSensitivity(int sensitivity){
        // A new sensitivity shifts every later level, so the observed range is restarted too.
        lowestLevel = 1.2f;
        highestLevel = -0.3f;
        if(volumeMeter!=null) {
            volumeMeter.setSensitivity(sensitivity);
        }
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Created once and returned to every client that binds.
        if(binder==null) {
            binder = new RecordBinder();
        }
        return binder;
    }

    private LevelListener levelListener;

    @Override
    public void onCreate() {
        volumeMeter = new VolumeMeter();

        volumeMeter.setLevelListener(new VolumeMeter.LevelCallback() {
            @Override
            public void onLevel(VolumeMeter meter, float level) {
                // Levels that arrive after onUnbind has cleared the controller are dropped.
                if (effectController == null) {
                    return;
                }
                // Clamping also catches very large negative values, such as the level produced for
                // a fully silent buffer.
                if (level < -0.3f) {
                    level = -0.3f;
                }

                if (level > 1.2f) {
                    level = 1.2f;
                }

                // Together the lowest and highest levels seen span the observed range.
                if (lowestLevel > level) {
                    lowestLevel = level;
                }

                if (highestLevel < level) {
                    highestLevel = level;
                }


                float percentage = MathUtils.clampedLerp(lowestLevel, highestLevel, 0, 1, level);


                int colorValue = effectController.getColor();
                colorValue = ColorUtils.withBrightness(colorValue, percentage);

                if (levelListener != null) {
                    levelListener.onLevelChanged(colorValue, percentage);
                }
            }
        });

        effectController = new EffectController();


        effectController.start();
        volumeMeter.startCapture();
        restartTimer();
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        stopTimer();
        levelListener = null;
        if (effectController != null) {
            effectController.stop();
            effectController = null;
        }
        if (volumeMeter != null) {
            volumeMeter.stopCapture();
            volumeMeter = null;
        }
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }
}
