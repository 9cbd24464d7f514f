/*
 * Records mono 16-bit PCM at 44100 Hz from the microphone on a background thread and hands each
 * filled buffer to the listener given at construction. start spawns the thread only when not
 * already recording. run opens the recorder, loops reading while the recording flag is set, then
 * stops and releases it. stop halts the recorder, clears the flag and joins the thread, so the
 * loop has ended once stop returns.
 */
package com.Welrerio.LEDBluetoothV2.Record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;

import com.Welrerio.LEDBluetoothV2.Common.AppLog;

/**
 * Class to capture raw audio.
 */
public class AudioCapture implements Runnable {

    public interface AudioDataListener {
        void onAudioData(short[] buffer);
    }

    private final AudioDataListener listener;

    /**
     * Written by start and stop on the caller's thread and read by the loop; volatile makes the
     * cleared flag visible to the loop.
     */
    private volatile boolean recording;
    private Thread thread;
    private AudioRecord audioRecord = null;
    private int bufferSize = 0;
    int totalBytes = 0;

    public AudioCapture(AudioDataListener listener) {
        this.listener = listener;

        // The minimum size for the same rate, channel and encoding that run uses; it also sets the
        // length of the sample array.
        bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
    }

    public void start() {
        if (recording == false) {
            recording = true;
            thread = new Thread(this);
            thread.start();

        }
    }

    public void stop() {
        try {
            if (visualizer != null) {
                visualizer.release();
            }
            if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            if (recording) {
                recording = false;

                thread.join();
            }
        } catch (InterruptedException e) {
            AppLog.error("Welrerio", "InterruptedException.", e);
        }
    }

    @Override
    public void run() {

        short[] buffer = new short[bufferSize];
        try {
            final int sampleRate = 44100;

            final int channels = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            final int encoding = AudioFormat.ENCODING_PCM_16BIT;
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channels, encoding, bufferSize);
            audioRecord.startRecording();





            while (recording) {
                int bufferRead = audioRecord.read(buffer, 0, bufferSize);
                totalBytes += bufferRead;

                // The same array is reused for every read and passed whole, whatever count read
                // returned, so a listener must finish with it before returning.
                listener.onAudioData(buffer);

            }

            int sampleRate2 = Visualizer.getMaxCaptureRate();






            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;

        } catch (Throwable t) {
            // Any failure, including recorder setup, ends the thread after logging and releases
            // the recorder.
            AppLog.error("Welrerio", "Error reading audio", t);
            if (audioRecord != null) audioRecord.release();
        }
    }

    private Visualizer visualizer = null;
}
