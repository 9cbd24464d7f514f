/*
 * Shows a ring bitmap in a square view with a cross marking the chosen hue and reports colors
 * picked by touch. onSizeChanged sizes the inset drawing rectangle and loads the bitmap, onDraw
 * places the cross from hsv[0], and onTouchEvent turns the touch angle into a hue and passes the
 * resulting color to the listener. setColor keeps only the hue of the color it gets.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.aurora.LEDBlue.R;
import smb.android.color.BitmapUtils;

public class HSVColorRingWheel extends View {

    private final Context context;

    /**
     * Reference to the bitmap
     */
    private Bitmap wheelBitmap;
    /**
     * Length of each cross arm from its center; at density 2 it is 20 pixels, making inset 10.
     */
    private int crossSize;

    // safe area for drawing
    private Rect wheelRect;
    /**
     * Margin on every side so the cross is not clipped at the view edge.
     */
    private int inset;

    /**
     * Stroke paint for the cross, left at the default black.
     */
    private Paint paint = new Paint();
    /**
     * Position of the pointer on the wheel.
     */
    private Point pointerPosition = new Point();

    /**
     * HSV color of the current selected color on the wheel
     */
    float[] hsv = new float[] { 0, 1f, 1f };

    /**
     * Stroke width of the cross for touch position
     */
    private int strokeWidth;

    /**
     * Width and height of the wheel divided by the stroke width
     */
    private int gridHeight;
    private int gridWidth;

    /**
     * Radii of the ring.
     */
    private float outerRadius;
    private float innerRadius;

    /**
     * Width of the ring
     */
    private float ringWidth;

    /**
     * Pixel buffers sized to the wheel.
     */
    private int[] pixels;
    private int[] ringPixels;

    /**
     * Half of the size of width / height.
     */
    private float halfSize;

    /**
     * Radius of the point of the wheel.
     */
    private float radius;

    private HSVColorWheel.ColorListener listener;

    public HSVColorRingWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.init();
    }

    public HSVColorRingWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.init();
    }

    private void init() {
        float scale = context.getResources().getDisplayMetrics().density;
        // Stroke 2 and cross 10 in density units, converted to pixels.
        this.strokeWidth = (int) (2 * scale);
        this.crossSize = (int) (10 * scale);
        this.paint.setStrokeWidth(strokeWidth);
        inset = crossSize / 2;
    }

    private void loadBitmap() {
        // In layout preview the blank bitmap made in onSizeChanged stays in place.
        if (!isInEditMode())
            wheelBitmap = BitmapUtils.decodeResource(getContext(), R.drawable.hsv_cct_ring_wheel);

        this.invalidate();
    }

    public int colorAt(int x, int y, float hsv_out[]) {
        int cx = (int) (x - halfSize);
        int cy = (int) (y - halfSize);

        // Adding 180 shifts atan2's result into degrees: a touch straight right of center gives
        // 180, and one straight above gives 90.
        hsv_out[0] = ((float) (Math.atan2(cy, cx) / Math.PI * 180.0)+180);

        AppLog.log("---------hsv[0]:"+String.valueOf(hsv_out[0]) +"---------hsv[1]:"+String.valueOf( hsv_out[1])+"---------hsv[2]:"+String.valueOf( hsv_out[2]));
        // Saturation and value pass through unchanged; the initializer and setColor keep them at
        // 1.
        return Color.HSVToColor(hsv_out);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (wheelBitmap != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAntiAlias(true);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG));

            // Draw bitmap
            canvas.drawBitmap(wheelBitmap, null, wheelRect, paint);

            // onDraw undoes the +180 by negating cos and sin, so hue 180 puts the cross right of
            // center where such a touch landed.
            float angleRadians = ((hsv[0] ) / 180.0f) * (float) Math.PI;

            // Draw pointer on the position of the current selected color
            pointerPosition.x = wheelRect.left + (int) (-Math.cos(angleRadians)* 0.7f * radius + halfSize);
            // The cross sits at 70% of radius regardless of how far from center the touch was.
            pointerPosition.y = wheelRect.top + (int) (-Math.sin(angleRadians) * 0.7f * radius + halfSize);
            // A cross
            canvas.drawLine(pointerPosition.x - crossSize, pointerPosition.y, pointerPosition.x + crossSize, pointerPosition.y, this.paint);
            canvas.drawLine(pointerPosition.x, pointerPosition.y - crossSize, pointerPosition.x, pointerPosition.y + crossSize, this.paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // Square side is the smaller of the two spec sizes.
        int size = Math.min(width, height);

        this.setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.wheelRect = new Rect(inset, inset, w - inset, h - inset);
        // Placeholder that loadBitmap replaces outside edit mode.
        this.wheelBitmap = Bitmap.createBitmap(w - (inset * 2), h - (inset * 2), Bitmap.Config.ARGB_8888);
        // With w 300 and inset 10 the rectangle is 280 wide, halfSize 140 and radius 135.8.
        this.halfSize = Math.min(this.wheelRect.width(), this.wheelRect.height()) / 2;

        this.radius = this.halfSize * 0.97f;
        // Ring sizes are in stroke units: stroke 4 gives 70 units, outer radius 35 after integer
        // division, inner 33.95.
        this.gridWidth = this.wheelRect.width() / strokeWidth;
        this.gridHeight = this.wheelRect.height() / strokeWidth;

        this.outerRadius = Math.min(this.gridWidth, this.gridHeight) / 2;
        this.innerRadius = this.outerRadius * 0.97f;
        this.ringWidth = this.outerRadius - this.innerRadius;

        this.ringPixels = new int[this.gridWidth * this.gridHeight];

        pixels = new int[wheelRect.width() * wheelRect.height()];

        this.loadBitmap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            // Consuming the down event keeps move events coming; hsv changes only when a listener
            // is set, but each event redraws.
            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    listener.onColorSelected(colorAt(x, y, hsv));
                }

                this.invalidate();

                return true;
        }

        return super.onTouchEvent(event);
    }

    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        // Only the hue is kept; saturation and value are reset to 1 for later colorAt results.
        hsv[1] = 1f;
        hsv[2] = 1f;
        this.invalidate();
    }
    public void setListener(HSVColorWheel.ColorListener l) {
        this.listener = l;
    }
}
