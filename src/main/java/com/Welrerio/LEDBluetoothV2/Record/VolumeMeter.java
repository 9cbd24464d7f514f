/*
 * Turns microphone buffers from AudioCapture into a loudness level and delivers it on the
 * Handler's thread. Each buffer's RMS amplitude is smoothed, scaled by amplitudeScale, converted
 * to decibels, shifted by offsetDb and divided by 60. The float travels as an int in Message.arg1
 * and is restored in handleMessage before it reaches the LevelCallback.
 */
package com.Welrerio.LEDBluetoothV2.Record;

import android.os.Handler;
import android.os.Message;

public class VolumeMeter {
    LevelCallback listener;

    public interface LevelCallback {
        void onLevel(VolumeMeter meter, float percent);
    }

    private AudioCapture capture;
    private double smoothedEnergy;

    private double offsetDb;
    private double amplitudeScale;
    private double smoothing;

    private int attenuationDb;

    /**
     * Bound to the looper of the thread that constructs VolumeMeter, so onLevel runs there rather
     * than on the capture thread; four decimals survive the int round trip.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            float percent = ((float) msg.arg1) / 10000f;

            if(listener!=null){
                listener.onLevel(VolumeMeter.this,percent);
            }
        }
    };

    public void startCapture() {
        stopCapture();

        capture = new AudioCapture(new AudioCapture.AudioDataListener() {

            @Override
            public void onAudioData(short[] buffer) {
                double energy = 0;

                // Compute the total energy (sum of squares of all items in the buffer)
                for (int i = 0; i < buffer.length; ++i) {
                    energy += buffer[i] * buffer[i];
                }
                // RMS of the buffer; with smoothing 0, as the constructor sets it, the moving
                // average below equals this value.
                energy = Math.sqrt(energy / buffer.length);

                // Exponential moving average to prevent sudden oscillations
                smoothedEnergy = (smoothing * smoothedEnergy) + (1 - smoothing) * energy;

                // Energy as a decibel value
                double energyDb = 20 * Math.log10(amplitudeScale * smoothedEnergy);

                // Scale to a level around the (0,1) range
                float percent = (float) ((energyDb + offsetDb) / 60.0f);

                // RMS 1000 with the default scale of about 0.000791 gives about -2.04 dB; adding
                // 10 gives 7.96, and dividing by 60 gives 0.1326, which is sent as arg1 1326.
                Message msg = handler.obtainMessage(0);
                msg.arg1 = (int) (10000f * percent);
                handler.sendMessage(msg);
            }
        });

        capture.start();
    }

    public void setSensitivity(int sensitivity){

        // Sensitivity 50 gives 40 dB, the constructor default; each extra 20 of sensitivity
        // multiplies amplitudeScale by ten, adding 20 dB and about 0.33 to the level.
        attenuationDb = 90 - sensitivity;
        amplitudeScale = 2500 / Math.pow(10.0, 4.5);
        amplitudeScale *= Math.pow(10.0, -attenuationDb / 20.0);
    }

    public void stopCapture() {
        if (capture != null) {
            capture.stop();
            capture = null;
        }
    }

    public VolumeMeter() {
        this.offsetDb = 10;
        this.amplitudeScale = 2500 / Math.pow(10.0, 4.5);
        this.smoothing = 0.0d;
        this.attenuationDb = 40;
        this.amplitudeScale *= Math.pow(10.0, -attenuationDb / 20.0);
    }

    public void setLevelListener(LevelCallback listener){
        this.listener=listener;
    }
}
