/*
 * Shows a round picker that offers white plus six fixed colours instead of a smooth range of
 * colours. onSizeChanged sets up a square area inset on every side, works out center and radius,
 * then loads the wheel image. onDraw paints the image and a crosshair placed from the shared hsv
 * array. onTouchEvent sends each touch through getColorAt. That method snaps saturation into set
 * bands and returns white for the inner part. For the outer part it snaps the hue to the middle of
 * a 60-degree sector and returns that sector's set RGB value. It writes the snapped values back
 * into hsv, so the crosshair jumps to the chosen spot on the next draw.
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
public class HSVColorWheelCopyForGVRGB extends View {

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

	public HSVColorWheelCopyForGVRGB(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public HSVColorWheelCopyForGVRGB(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public HSVColorWheelCopyForGVRGB(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	private void init() {
		final float dp = context.getResources().getDisplayMetrics().density;
		strokeWidth = (int)(2 * dp);
		crosshairSize = (int)(10 * dp);
		paint.setStrokeWidth(strokeWidth);
		inset = crosshairSize / 2;
		whitePaint.setColor(Color.WHITE);
	}

	public interface ColorListener {

		void onColorSelected(Integer color);
	}

	private void loadWheelBitmap() {

		if (!isInEditMode()) {

			bitmap = BitmapUtils.loadBitmap(getContext(), R.drawable.hsv_color_wheel_gvrgb_cool);
		}
		invalidate();
	}

	/**
	 * The returned colour comes from the tables below, not from HSVToColor; hue is the atan2 angle
	 * (-180..180) shifted by 180 into 0..360.
	 */
	public int getColorAt(int x, int y, float[] hsv) {

		x = (int)(x - center);
		y = (int)(y - center);

		double distance = Math.sqrt(x * x + y * y);

		double angle = (Math.atan2(y, x) / Math.PI) * 180;
		hsv[0] = 180 + (float)angle;
		hsv[1] = Math.max(0.0f, Math.min(1.0f, (float) (distance / radius)));

		// Pushes saturations between 0.35 and 0.53 out to 0.53, so the crosshair never rests in
		// the gap between the white middle and the colour ring.
		if (hsv[1] > 0.35f && hsv[1] < 0.53f) {

			hsv[1] = 0.53f;
		}

		else if (hsv[1] < 0.1f) {

			// Keeps the crosshair at least a tenth of the radius from the center.
			hsv[1] = 0.1f;
		}

		// After the snapping, any saturation up to 0.35 lands here and gives white; for example,
		// 0.3 stays 0.3 and returns white, while 0.4 becomes 0.53 and reaches the sectors.
		if (hsv[1] < 0.5f) {

			return Color.rgb(255, 255, 255);
		}

		// Snap the hue to the middle of its 60-degree sector and map each sector to a fixed colour
		int color = 0;
		// Each sector covers up to and including its upper bound; a hue of exactly 0 matches none
		// of them and leaves color at 0.
		if (0 < hsv[0] && hsv[0] <= 60) {

			hsv[0] = 30;
			color = Color.rgb(0, 255, 0);
		}

		else if (60 < hsv[0] && hsv[0] <= 120) {

			hsv[0] = 90;
			color = Color.rgb(200, 15, 0);
		}

		else if (120 < hsv[0] && hsv[0] <= 180) {

			hsv[0] = 150;
			color = Color.rgb(255, 0, 0);
		}

		else if (180 < hsv[0] &&hsv[0] <= 240) {

			hsv[0] = 210;
			color = Color.rgb(255, 0, 255);
		}

		else if (240 < hsv[0] &&hsv[0] <= 300) {

			hsv[0] = 270;
			color = Color.rgb(0, 0, 255);
		}

		else if (300 < hsv[0] && hsv[0] <= 360) {

			hsv[0] = 330;
			color = Color.rgb(0, 255, 255);
		}

		return color;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (bitmap != null) {

			canvas.drawBitmap(bitmap, null, bounds, null);

			// Converts the hue back to radians and puts the crosshair hsv[1] times radius from the
			// center; after a touch in the colour ring it sits at the sector's middle angle.
			float hue = (hsv[0] / 180.0f) * (float)Math.PI;
			indicator.x = bounds.left + (int)(center + (-Math.cos(hue)) * hsv[1] * radius);
			indicator.y = bounds.top + (int)(center + (-Math.sin(hue)) * hsv[1] * radius);

			canvas.drawLine(indicator.x - crosshairSize, indicator.y, indicator.x + crosshairSize, indicator.y, paint);
			canvas.drawLine(indicator.x, indicator.y - crosshairSize, indicator.x, indicator.y + crosshairSize, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(width, width);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {

		super.onSizeChanged(width, height, oldWidth, oldHeight);

		bounds = new Rect(inset, inset, width - inset, height - inset);
		bitmap = Bitmap.createBitmap(width - inset * 2, height - inset * 2, Bitmap.Config.ARGB_8888);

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
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {

			if (listener != null) {

				// Touching at hue 100 and saturation 0.6 snaps hsv to hue 90 and returns rgb(200,
				// 15, 0).
				int color = getColorAt((int)event.getX(), (int)event.getY(), hsv);

				listener.onColorSelected(color);
			}
			invalidate();
			return true;
		}
		else {

			return super.onTouchEvent(event);
		}
	}

	/**
	 * The colour's own hue is kept, so the crosshair may sit away from a sector's middle until the
	 * next touch snaps it; value is set to 1 and the listener is not called.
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
