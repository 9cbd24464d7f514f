/*
 * Draws a lamp icon: an oval filled with the lamp's color, a centered text label over it, and a
 * drawable bitmap stretched over the whole view on top. setColor, setText and setSceneLampBeans
 * each change a paint or the label and call invalidate, so onDraw repaints with the new state.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.Welrerio.LEDBluetoothV2.Data.SceneLampBean;
import com.aurora.LEDBlue.R;

import java.util.List;

@SuppressLint("DrawAllocation")
public class SceneLampView extends View {

    private List<SceneLampBean> sceneLampBeans;
    Paint ovalPaint = new Paint();
    Paint textPaint = new Paint();
    private Bitmap bitmap;
    private String text = "G";

    public SceneLampView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ovalPaint.setColor(Color.WHITE);
        ovalPaint.setAntiAlias(true);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.colorpicker_smb);
    }

    public SceneLampView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SceneLampView(Context context) {
        super(context);
        ovalPaint.setColor(Color.WHITE);
        ovalPaint.setAntiAlias(true);
        textPaint.setAntiAlias(true);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.colorpicker_smb);
    }

    public List<SceneLampBean> getSceneLampBeans() {
        return sceneLampBeans;
    }

    public void setSceneLampBeans(List<SceneLampBean> sceneLampBeans) {
        this.sceneLampBeans = sceneLampBeans;
        // A list with more than one entry shows "G"; a single entry or an empty list clears the
        // label. The list must not be null, because size() is called on it.
        text = sceneLampBeans.size() > 1 ? "G" : "";

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        // The oval spans 19% to 80% of the width and 5.5% to 68.4% of the height; for a 100 by 100
        // view that is (19, 5.5) to (80, 68.4).
        RectF rectF = new RectF(w * 0.19f, h * 0.055f, w * 0.8f, h * 0.684f);


        canvas.drawOval(rectF, ovalPaint);

        textPaint.setTextSize(w * 0.25f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // With Align.CENTER the x value is the text's horizontal middle; the y value is the
        // baseline, placed at half the height.
        canvas.drawText(text, w * 0.5f, h * 0.5f, textPaint);

        Rect rect = new Rect(0, 0, w, h);
        // Drawn last so the bitmap lies over the oval and the label; a null source rect scales the
        // whole bitmap into the view's rectangle.
        canvas.drawBitmap(bitmap, null, rect, null);
    }

    public void setColor(int color) {
        ovalPaint.setColor(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // The label turns white only when all three channels are below 128, e.g. (100, 60, 20); a
        // color like (200, 50, 50) keeps black text.
        if (red < 128 && green < 128 && blue < 128) {
            textPaint.setColor(Color.WHITE);
        } else {
            textPaint.setColor(Color.BLACK);
        }
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }
}
