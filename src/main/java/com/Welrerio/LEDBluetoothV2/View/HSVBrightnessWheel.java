package com.Welrerio.LEDBluetoothV2.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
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
import com.Welrerio.LEDBluetoothV2.StyleResources;
import com.aurora.LEDBlue.R;
import smb.android.color.BitmapUtils;

/**
 * A hue-only wheel. A touch sets hsv[0] from the angle around the center and reports it as an
 * integer angle.
 */
@SuppressLint("Instantiatable")
public class HSVBrightnessWheel extends View {
    private final Context context;

    /**
     * Reference to the bitmap
     */
    private Bitmap wheelBitmap;
    private int crossSize;

    // safe area for drawing
    private Rect wheelRect;
    private int inset;

    private Paint crossPaint = new Paint();
    
    /**
     * Position of the pointer on the wheel.
     */
    private Point pointerPosition = new Point();

    /**
     * HSV color of the current selected color on the wheel
     */
    float[] hsv = new float[] { 0, 0.9f, 1};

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

    private AngleListener angleListener;
    int drawableResId ;
    @SuppressWarnings("deprecation")
	public HSVBrightnessWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleResources.StyleableIds.HSVBrightnessWheel);
        // Falls back to the cool-color wheel drawable when the attribute is not set.
        drawableResId  = a.getResourceId(0,R.drawable.hsv_coolcolor_wheel );
        a.recycle();
        this.context = context;
        this.init();
    }

    @SuppressWarnings("deprecation")
	public HSVBrightnessWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleResources.StyleableIds.HSVBrightnessWheel);
        drawableResId  = a.getResourceId(0,R.drawable.hsv_coolcolor_wheel );
        a.recycle();
        this.context = context;
        this.init();
    }

    /**
     * Uses the same cool-color wheel drawable as the attribute constructors' fallback.
     */
    public HSVBrightnessWheel(Context context) {
        super(context);
        drawableResId = R.drawable.hsv_coolcolor_wheel;
        this.context = context;
        this.init();
    }

    private void init() {
        float scale = context.getResources().getDisplayMetrics().density;
        this.strokeWidth = (int) (2 * scale);
        this.crossSize = (int) (10 * scale);
        this.crossPaint.setStrokeWidth(strokeWidth);
        // The wheel is inset by half the cross size, so the pointer cross at the rim stays inside
        // the view.
        inset = crossSize / 2;
    }

    private void loadBitmap() {
    	if (!isInEditMode())
    		wheelBitmap = BitmapUtils.decodeResource(getContext(), drawableResId);

        this.invalidate();
    }

    /**
     * Only the hue is written: the touch angle plus 180, in 0..360. For a touch directly left of
     * center, atan2 gives 180, stored as 360. The other hsv entries are left as they were.
     */
    public int colorAt(int x, int y, float hsv_out[]) {
        int cx = (int) (x - inset - halfSize);
        int cy = (int) (y - inset - halfSize);

        hsv_out[0] = ((float) (Math.atan2(cy, cx) / Math.PI * 180.0)+180);

        AppLog.log("---------hsv[0]:"+String.valueOf(hsv_out[0]) +"---------hsv[1]:"+String.valueOf( hsv_out[1]));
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

            float angleRadians = ((hsv[0] ) / 180.0f) * (float) Math.PI;

            // Draw pointer on the position of the current selected color
            pointerPosition.x = wheelRect.left + (int) (-Math.cos(angleRadians) * hsv[1] * radius + halfSize);
            pointerPosition.y = wheelRect.top + (int) (-Math.sin(angleRadians) * hsv[1] * radius + halfSize);
            // A cross
            canvas.drawLine(pointerPosition.x - crossSize, pointerPosition.y, pointerPosition.x + crossSize, pointerPosition.y, crossPaint);
            canvas.drawLine(pointerPosition.x, pointerPosition.y - crossSize, pointerPosition.x, pointerPosition.y + crossSize, crossPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // The view is kept square, using the smaller of the two sizes.
        int size = Math.min(width, height);

        this.setMeasuredDimension(size, size);
    }

    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	this.wheelRect = new Rect(inset, inset, w - inset, h - inset);
        // This blank bitmap is replaced by loadBitmap, except in edit mode, where it stays and
        // nothing visible is drawn.
        this.wheelBitmap = Bitmap.createBitmap(w - (inset * 2), h - (inset * 2), Bitmap.Config.ARGB_8888);
        this.halfSize = Math.min(this.wheelRect.width(), this.wheelRect.height()) / 2;
        
        this.radius = this.halfSize * 0.97f;
        // The ring fields are in stroke-width units. For a 300-pixel rect and stroke 4: 75 units,
        // outer 37, inner 35.89.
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
            case MotionEvent.ACTION_MOVE:
                if (angleListener != null) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    colorAt(x, y, hsv);     //用来获取hsv
                    // The cast truncates, so 359.9 reports 359 and a touch exactly left of center
                    // reports 360.
                    int currentAngle = (int) hsv[0];

                    angleListener.onAngleChanged(currentAngle);
                }

                this.invalidate();

                return true;
        }

        return super.onTouchEvent(event);
    }

    /* ANGLE THINGS */
    public static interface AngleListener {
        /**
         * Called when user selects new angle
         *
         * @param angle new selected angle
         */
        public void onAngleChanged(int angle);
    }

    /**
     * Set current angle
     *
     * @param angle new angle
     */
    public void setAngle(int angle) {
        // The integer angle is used directly as hue degrees, matching what onAngleChanged reports.
        this.hsv[0] = angle;
        this.invalidate();
    }

    /**
     * This listener is called when new angle is selected.
     *
     * @param listener mew angle listener that will be notified
     */
    public void setListener(AngleListener listener) {
        this.angleListener = listener;
    }
}
