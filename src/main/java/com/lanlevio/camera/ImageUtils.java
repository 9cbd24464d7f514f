/*
 * Holds Android image helpers: color softening in HSV, a square crop Intent, a white border around
 * a bitmap, and a view snapshot taken from its drawing cache.
 */
package com.lanlevio.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;

import com.Welrerio.LEDBluetoothV2.Common.App;

public class ImageUtils {

    public static int softenColor(int color) {

        float []hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Saturation above 0.2 is remapped onto 0.8 to 1: 0.6 becomes 0.2 times 0.5 plus 0.8,
        // which is 0.9, while 0.9 becomes 0.975, which then snaps to 1.
        if(hsv[1]>0.2f)
        {
            hsv[1] = MathUtils.clampedLerp(0.2f, 1f, 0.8f, 1f, hsv[1]);
            if(hsv[1]>=0.95f){
                hsv[1] = 1f;
            }
        }
        // Brightness under 0.2 is forced to 0, so very dark colors become black.
        if(hsv[2]<0.2f){
            hsv[2] = 0f;
        }

        return Color.HSVToColor(hsv);
    }

    public static Intent createCropIntent(Uri imageUri, Uri outputUri){
        Intent CropIntent = new Intent("com.android.camera.action.CROP");
        CropIntent.setDataAndType(imageUri, "image/*");
        CropIntent.putExtra("crop", "true");
        CropIntent.putExtra("aspectX", 1);
        CropIntent.putExtra("aspectY", 1);
        // The crop is square at 1000 by 1000 and written as JPEG to outputUri instead of being
        // returned in the result Intent.
        CropIntent.putExtra("outputX", 1000);
        CropIntent.putExtra("outputY", 1000);
        CropIntent.putExtra("scale", true);
        CropIntent.putExtra("output", outputUri);
        CropIntent.putExtra("return-data", false);
        CropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        CropIntent.putExtra("noFaceDetection", true);
        return CropIntent;
    }

    public static Bitmap addBorder(Bitmap originBitmap){
        int border = (int) App.getInstance().dpToPx(100);
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        // The canvas grows by the full border on each axis and the source is drawn at border/2,
        // leaving a white margin of half the border on every side; RGB_565 drops any alpha.
        Bitmap doubleBitmap = Bitmap.createBitmap(originBitmap.getWidth()+border,originBitmap.getHeight()+border, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(doubleBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawRect(0, 0, originBitmap.getWidth()+border, border/2, p);
        canvas.drawRect(0, border/2, border/2, originBitmap.getHeight()+border/2, p);
        canvas.drawRect(originBitmap.getWidth()+border/2, originBitmap.getWidth()+border, originBitmap.getHeight() + border/2, originBitmap.getHeight() + border/2, p);
        canvas.drawRect(0, border/2+originBitmap.getHeight(), originBitmap.getWidth()+border, originBitmap.getHeight()+border, p);
        canvas.drawBitmap(originBitmap, border/2, border/2, null);
        return doubleBitmap;
    }

    public static Bitmap captureView(View view) {
        view.buildDrawingCache();
        return view.getDrawingCache();
    }
}
