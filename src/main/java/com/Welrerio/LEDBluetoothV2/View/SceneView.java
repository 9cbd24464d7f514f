package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

/**
 * The scene editor's background: the picture scaled to the view's width and laid from the top of
 * the view's bottom square down; the band above that square is the white zone, drawn white.
 */
public class SceneView extends View {
    private Bitmap image;
    private final Matrix matrix = new Matrix();

    public SceneView(Context context) {
        super(context);
    }

    public SceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Bitmap image) {
        this.image = image;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (image == null || image.getWidth() == 0) return;
        float scale = (float) getWidth() / image.getWidth();
        float top = getHeight() - getWidth();
        canvas.save();
        canvas.clipRect(0, top, getWidth(), getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(0, top);
        canvas.drawBitmap(image, matrix, null);
        canvas.restore();
    }
}
