/*
 * Shows a round colour picker whose outer part always gives fully saturated colours. onSizeChanged
 * sets up a square area inset on every side, works out center and radius, then loads the wheel
 * image. onDraw paints the image and a crosshair placed from the shared hsv array. onTouchEvent
 * sends each touch through getColorAt, which writes hue and saturation into that array before the
 * redraw. Any saturation above 0.43 is raised to 1 on touch and drawn at a fixed 0.9 of the
 * radius, so the outer part acts as one pure-hue band. The inner part keeps graded saturation.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.aurora.LEDBlue.R;
import smb.android.color.BitmapUtils;

@SuppressLint("Instantiatable")
public class HSVColorWheelCopyForDiodeDynamics extends View {

    private Paint paint = new Paint();
    private Paint whitePaint = new Paint();
    private Bitmap bitmap;
    /**
     * Holds hue in degrees (0..360), saturation (0..1) and value; value starts at 1 and setColor
     * puts it back to 1.
     */
    float[] hsv = {0, 0, 1.0f};
    private float radius;
    private float center;
    private int crosshairSize;
    private int inset;
    private Rect bounds;
    private int strokeWidth;
    private Point indicator = new Point();
    private final Context context;
    private float ringWidth;
    private float innerRadius;
    private float gridRadius;
    private int gridWidth;
    private int gridHeight;
    private int[] gridPixels;
    private int[] pixels;

    public HSVColorWheelCopyForDiodeDynamics(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public HSVColorWheelCopyForDiodeDynamics(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public HSVColorWheelCopyForDiodeDynamics(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Turns dp sizes into pixels with the screen density; at density 3 the stroke is 6 px, the
     * crosshair arms are 30 px and the inset is 15 px.
     */
    private void init() {
        final float dp = context.getResources().getDisplayMetrics().density;
        strokeWidth = (int) (2 * dp);
        crosshairSize = (int) (10 * dp);
        paint.setStrokeWidth(strokeWidth);
        inset = crosshairSize / 2;
        whitePaint.setColor(Color.WHITE);
    }

    private void loadWheelBitmap() {

        if (!isInEditMode()) {

            bitmap = BitmapUtils.loadBitmap(getContext(), R.drawable.hsv_color_wheell_diode);
        }
        invalidate();
    }

    /**
     * Turns a view point into hue and saturation. The angle from atan2 (-180..180) is shifted by
     * 180 into 0..360, so a point right of center gets hue 180 and a point below it gets hue 270.
     */
    public int getColorAt(int x, int y, float[] hsv) {

        // Subtracts the inset as well as center, because the wheel's middle sits inset + center
        // from the view's top-left corner, matching where onDraw places it.
        x = (int) (x - inset - center);
        y = (int) (y - inset - center);

        double distance = Math.sqrt(x * x + y * y);

        double angle = (Math.atan2(y, x) / Math.PI) * 180;
        hsv[0] = 180 + (float) angle;
        hsv[1] = Math.max(0.0f, Math.min(1.0f, (float) (distance / radius)));

        // Raises the whole outer band to full saturation; with radius 100, a touch 50 px out gives
        // 0.5, which becomes 1, while a touch 40 px out keeps 0.4.
        if (hsv[1] > 0.43f) {

            hsv[1] = 1;
        }

        int color = Color.HSVToColor(hsv);
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (bitmap != null) {

            canvas.drawBitmap(bitmap, null, bounds, null);

            float hue = (hsv[0] / 180.0f) * (float) Math.PI;
            // Saturated colours, whether from a touch or from setColor, are drawn on a fixed ring
            // at 0.9 of the radius; lower saturations are drawn at their own distance.
            if (hsv[1] > 0.43f) {

                indicator.x = bounds.left + (int) (center + (-Math.cos(hue)) * 0.9f * radius);
                indicator.y = bounds.top + (int) (center + (-Math.sin(hue)) * 0.9f * radius);
            } else {

                indicator.x = bounds.left + (int) (center + (-Math.cos(hue)) * hsv[1] * radius);
                indicator.y = bounds.top + (int) (center + (-Math.sin(hue)) * hsv[1] * radius);
            }
            canvas.drawLine(indicator.x - crosshairSize, indicator.y, indicator.x + crosshairSize, indicator.y, paint);
            canvas.drawLine(indicator.x, indicator.y - crosshairSize, indicator.x, indicator.y + crosshairSize, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Keeps the view square by using the smaller of the two offered sizes; 1080 by 800 becomes
        // 800 by 800.
        int width = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {

        super.onSizeChanged(width, height, oldWidth, oldHeight);

        bounds = new Rect(inset, inset, width - inset, height - inset);
        // In edit mode loadWheelBitmap does not replace this blank bitmap, so only the crosshair
        // is drawn.
        bitmap = Bitmap.createBitmap(width - inset * 2, height - inset * 2, Bitmap.Config.ARGB_8888);

        // The division is done on integers before the float is stored; a 770 px area gives center
        // 385 and radius 373.45.
        center = Math.min(bounds.width(), bounds.height()) / 2;
        radius = center * 0.97f;

        gridWidth = bounds.width() / strokeWidth;
        gridHeight = bounds.height() / strokeWidth;
        gridRadius = Math.min(gridWidth, gridHeight) / 2;
        innerRadius = gridRadius * 0.97f;
        ringWidth = gridRadius - innerRadius;

        gridPixels = new int[gridWidth * gridHeight];
        pixels = new int[bounds.width() * bounds.height()];

        loadWheelBitmap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getActionMasked();
        // Returning true on ACTION_DOWN keeps the MOVE events that follow coming to this view;
        // every other action goes to View.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {

            // Without a listener getColorAt is never called, so hsv does not change and the
            // crosshair does not move.
            if (listener != null) {

                listener.onColorSelected(getColorAt((int) event.getX(), (int) event.getY(), hsv));
            }
            invalidate();
            return true;
        } else {

            return super.onTouchEvent(event);
        }
    }

    /**
     * Takes the colour's hue and saturation but sets value to 1; a colour with saturation above
     * 0.43 is shown on the 0.9 ring, and the listener is not called.
     */
    public void setColor(int color) {

        Color.colorToHSV(color, hsv);
        hsv[2] = 1.0f;
        invalidate();
    }

    public void setListener(final ColorListener listener) {

        this.listener = listener;
    }

    private ColorListener listener;

    public interface ColorListener {

        void onColorSelected(Integer color);
    }
}
