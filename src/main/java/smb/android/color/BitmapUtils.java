/*
 * Makes ARGB_8888 bitmaps filled with one colour and decodes drawable resources; createSwatch and
 * decodeResource forward to createSolidBitmap and loadBitmap.
 */
package smb.android.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Solid colour swatches and bitmaps decoded from drawables.
 */
public class BitmapUtils {
    public static Bitmap createSolidBitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor sets every pixel, alpha included, so the bitmap is that one colour
        // throughout.
        bitmap.eraseColor(color);
        return bitmap;
    }

    public static Bitmap createSwatch(int width, int height, int color) {
        return createSolidBitmap(width, height, color);
    }

    public static Bitmap loadBitmap(Context context, int resId) {
        // BitmapFactory returns null when the resource cannot be decoded.
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public static Bitmap decodeResource(Context context, int resId) {
        return loadBitmap(context, resId);
    }
}
