/*
 * Shows a Camera preview on a SurfaceHolder and, while sampling is on, grabs a preview frame about
 * every 200 ms, crops its central 50 by 50 pixel square to a JPEG, decodes that into a Bitmap and
 * hands it to a FrameListener. The surface callbacks configure and start the preview,
 * startSampling and stopSampling manage the timer, and the preview callback does the per-frame
 * work, reporting any exception through the listener's onError.
 */
package com.lanlevio.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.Welrerio.LEDBluetoothV2.Common.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class CameraPreview implements SurfaceHolder.Callback {
    Camera camera;
    Timer timer = null;


    FrameListener listener;

    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size mSize = parameters.getPreviewSize();

                int gX = mSize.width;
                int gY = mSize.height;
                // sample a 50x50 region at the centre of the preview
                int dw = 50;
                int dh = 50;
                // For a 640x480 preview the square spans x 295 to 345 and y 215 to 265.
                int dx = (mSize.width - dw) / 2;
                int dy = (mSize.height - dh) / 2;

                YuvImage yuvImage = new YuvImage(data, parameters.getPreviewFormat(),
                        mSize.width, mSize.height, null);

                Bitmap bitmap = null;
                if (yuvImage != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Only the central rectangle is compressed, at JPEG quality 15, so the decoded
                    // bitmap is 50 by 50.
                    yuvImage.compressToJpeg(new Rect(dx, dy, dx + dw, dy + dh), 15, stream);

                    int []color = new int[2];
                    bitmap = decodeFrame(stream.toByteArray(), stream.size(), mSize, color);
                    stream.close();

                    gX = color[0]; gY = color[1];
                    if (listener != null) {
                        listener.onFrame(CameraPreview.this, bitmap, gX, gY);
                    }
                }
            }
            catch (Exception ex) {
                if (listener != null) {
                    listener.onError(CameraPreview.this, ex);
                }
            }
        }

        public Bitmap decodeFrame(byte[] data, int len, Camera.Size mSize, int []color) {
            Bitmap mBitmap = BitmapFactory.decodeByteArray(data, 0, len);
            AppLog.error("aaa", "mBitmap.getByteCount=" + mBitmap.getByteCount() + ",count=" + len);
            return mBitmap;

        }

    };

    public CameraPreview(Camera cm) {
        camera = cm;
    }


    /**
     * Any earlier timer is cancelled first so only one keeps firing; each tick arms a one-shot
     * callback, so at most one frame is handled per 200 ms tick.
     */
    public void startSampling() {
        if (timer != null) { timer.cancel(); timer = null; }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread, not the thread that created the camera.
                camera.setOneShotPreviewCallback(previewCallback);
            }
        }, 0, 200);
    }

    public void setFrameListener(FrameListener l) {
        listener = l;
    }

    public void stopSampling() {
        if (timer != null) { timer.cancel(); timer = null; }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {


        Camera.Parameters parameters = camera.getParameters();
        List<String> FocusModes = parameters.getSupportedFocusModes();
        parameters.setPictureFormat(ImageFormat.JPEG);

        // Continuous focus is set only when the device lists it; setParameters then applies the
        // whole changed set at once.
        if (FocusModes.contains("continuous-picture")) {
            parameters.setFocusMode("continuous-picture");
        }


        camera.setParameters(parameters);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            // The 90 degree rotation turns only the on-screen preview, not the byte data given to
            // onPreviewFrame, so the sampled square stays in sensor orientation.
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } catch (IOException e) {
            AppLog.log("Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }



    public interface FrameListener {
        public void onFrame(CameraPreview v, Bitmap frame, int gX, int gY);
        public void onError(CameraPreview v, Exception ex);
    }
}
