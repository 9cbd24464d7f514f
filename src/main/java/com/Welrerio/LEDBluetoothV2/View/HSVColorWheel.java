/*
 * Shows a round hue and saturation picker that draws a wheel image with a crosshair and turns
 * touches into colours. onSizeChanged sets up a square area inset on every side, works out center
 * and radius, then loads the wheel image. onDraw paints that image and places the crosshair from
 * the shared hsv array. onTouchEvent sends each touch through getColorAt, which writes hue and
 * saturation into the same array before the redraw. onDraw paints nothing until onSizeChanged has
 * set the bitmap and bounds.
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
public class HSVColorWheel extends View {

	private Paint paint = new Paint();
	private Bitmap bitmap;
	/**
	 * Holds hue in degrees (0..360), saturation (0..1) and value; value starts at 1 and setColor
	 * puts it back to 1, so the wheel only picks hue and saturation.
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

	public HSVColorWheel(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public HSVColorWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public HSVColorWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	/**
	 * Turns dp sizes into pixels with the screen density; for example, a density of 3 gives a 6 px
	 * stroke, 30 px crosshair arms and a 15 px inset.
	 */
	private void init() {
		final float dp = context.getResources().getDisplayMetrics().density;
		strokeWidth = (int)(2 * dp);
		crosshairSize = (int)(10 * dp);
		paint.setStrokeWidth(strokeWidth);
		inset = crosshairSize / 2;
	}

	public interface ColorListener {

		void onColorSelected(Integer color);
	}

	private void loadWheelBitmap() {

		if (!isInEditMode()) {

			bitmap = BitmapUtils.loadBitmap(getContext(), R.drawable.hsv_color_wheel);
		}
		invalidate();
	}

	/**
	 * atan2 returns -180..180 degrees, and adding 180 moves that into 0..360, so a point right of
	 * center gets hue 180 and a point below it gets hue 270; onDraw undoes this with a negated cos
	 * and sin.
	 */
	public int getColorAt(int x, int y, float[] hsv) {

		x = (int)(x - center);
		y = (int)(y - center);

		double distance = Math.sqrt(x * x + y * y);

		double angle = (Math.atan2(y, x) / Math.PI) * 180;
		hsv[0] = 180 + (float)angle;
		hsv[1] = Math.max(0.0f, Math.min(1.0f, (float)(distance / radius)));

		// Points within a tenth of the radius count as the white center; with radius 100, a touch
		// 8 px away gives 0.08, which snaps to 0.
		if (hsv[1] <= 0.1f) {

			hsv[1] = 0;
		}

		int color = Color.HSVToColor(hsv);
		return color;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (bitmap != null) {

			canvas.drawBitmap(bitmap, null, bounds, null);

			// Converts the hue back to radians and puts the crosshair hsv[1] times radius from the
			// center, shifted by the top-left corner of bounds.
			float hue = (hsv[0] / 180.0f) * (float)Math.PI;
			indicator.x = bounds.left + (int)(center + (-Math.cos(hue)) * hsv[1] * radius);
			indicator.y = bounds.top + (int)(center + (-Math.sin(hue)) * hsv[1] * radius);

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
		// In edit mode loadWheelBitmap does not replace this blank bitmap, so the preview shows
		// only the crosshair.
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
			// crosshair stays where it is.
			if (listener != null) {

				listener.onColorSelected(getColorAt((int)event.getX(), (int)event.getY(), hsv));
			}
			invalidate();
			return true;
		}
		else {

			return super.onTouchEvent(event);
		}
	}

	/**
	 * Takes the colour's hue and saturation but sets value to 1, so a dark colour is shown at its
	 * full-brightness spot; the listener is not called.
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
}
