/*
 * Draws a color picker centered 50 pixels above the view's middle: a filled center disc showing
 * the chosen color, a hue ring, a black-to-color-to-white bar and a two-half black/white bar, each
 * rectangle outlined. Touches are shifted into the same centered coordinates, tested against each
 * region, and turned into a color by sampleColors, blendEndpoints or blackWhiteAt. The result goes
 * into colorPaint and, when a change listener is set, into currentColor and the listener. A touch
 * that starts and ends on the center disc fires the click listener with the shown color.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.StyleResources;

public class GridColor extends View {
	/**
	 * Static, so it holds the density read by whichever instance was built last; every size below
	 * is in pixels after multiplying by it.
	 */
	private static float density;
	private boolean centerHighlighted;
	private boolean touchedBar;
	private Boolean touchedGray;
	private Paint colorPaint;//中心颜色
	private Paint grayPaint;//灰度的画笔
	private Paint barPaint; // 饱和度黑白条的画笔
	private Paint linePaint; // 轮廓的画笔
	private Paint wheelPaint; // 颜色渐变画笔
	private int defaultColor; // 默认颜色
	/**
	 * Red at both ends lets the sweep wrap without a seam; sampleColors walks the same array, so a
	 * touch angle picks the color drawn under it.
	 */
	private final int[] ringColors; // 颜色渐变
	/**
	 * The middle entry is rewritten in onDraw while touchedRing is true, so the bar runs from
	 * black through the ring's pick to white.
	 */
	private final int[] barColors; // 饱和度
	private final int[] grayColors; // 灰度
	private OnColorChangedListener changedListener; // 监听器
	private float radius; // 半径
	private int viewHeight; // 控件高
	private int viewWidth; // 控件宽
	private float circleRadius;
	private float barLeft;
	private float barTop;
	private float barRight;
	private float barBottom;
	private float grayLeft;
	private float grayTop;
	private float grayRight;
	private float grayBottom;
	private boolean rectVisible = true; // 饱和度条是否存在，默认存在
	private int currentColor; // 控件当前颜色
	private OnColorClickListener clickListener; // 点击事件
	/**
	 * Starts true so the first draw tints the bar's middle stop with the default color; set on
	 * ACTION_DOWN and cleared on ACTION_UP.
	 */
	private boolean touchedRing;
	private boolean centerPressed; // 中间颜色是否按下
	private boolean enabled;
	private Shader shader;


	public GridColor(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		enabled = true;
		touchedRing = true;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		displayMetrics = this.getResources().getDisplayMetrics();
		AppLog.debug(String.valueOf(displayMetrics.density),"led:dm");
		density = displayMetrics.density;
		wheelPaint = new Paint();
		TypedArray typedArray = context
				.obtainStyledAttributes(attributeSet, StyleResources.StyleableIds.GridColor);
		// Attribute 0 is height and 1 is width, in density units with defaults 320 and 250; at
		// density 2 the width becomes 500 pixels.
		float available_height = density*typedArray.getInteger(0, 320);
		float available_width  = density*typedArray.getInteger(1, 250);
		defaultColor = typedArray.getColor(2, -1);
		// With the defaults at density 2 the view is 512 pixels high and 383 wide.
		viewHeight = (int) (available_height * 0.8);
		viewWidth = (int) (available_width * 0.767);
		this.setMinimumHeight(viewHeight);
		this.setMinimumWidth(viewWidth);
		// 初始化颜色圆环
		ringColors = new int[] { 0xffFF0000, 0xffFF00FF, 0xff0000FF,
				0xff00FFFF, 0xff00FF00, 0xffFFFF00, 0xffFF0000 };
		// Centered at the origin because onDraw translates the canvas to the wheel center first.
		SweepGradient ringGradient = new SweepGradient(0.0F, 0.0F,
				ringColors, null);
		wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		wheelPaint.setShader(ringGradient);
		wheelPaint.setStyle(Paint.Style.STROKE);
		// A quarter of the available width; with width 500 the stroke is 125 and radius becomes
		// 175 - 62.5 = 112.5, so the ring band spans 50 to 175 pixels from the center.
		wheelPaint.setStrokeWidth(available_width / 4.0F);//环的宽度
		// 颜色的半径，没有设置画笔的宽，决定了颜色的内圆
		radius = available_width / 2.0F * 0.7F -  wheelPaint.getStrokeWidth() * 0.5F;
		
		// 中心颜色部分的画笔
		colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		colorPaint.setColor(defaultColor);
		// -1 as an int is opaque white.
		currentColor = defaultColor;
		colorPaint.setStrokeWidth(5);
		// 初始化中心颜色圆
		circleRadius = (radius - wheelPaint.getStrokeWidth() / 2.0F)*0.7F;
		// 线的画笔
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(Color.parseColor("#72A1D1"));
		linePaint.setStrokeWidth(2F);
		// 初始化饱和度黑白条
		barColors = new int[] { Color.BLACK, colorPaint.getColor(),
				Color.WHITE };
		barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (rectVisible) {
			barPaint.setStrokeWidth(5);
			// The bar spans the ring's full outer diameter, -175 to 175 in the example, so barLeft
			// equals -barRight, which blendEndpoints relies on.
			barLeft = -radius -  wheelPaint.getStrokeWidth() * 0.5F;
			// Starts 60 density units below the ring's outer edge while the gray bar starts 22
			// units below, so the gray bar sits above this one.
			barTop = radius + wheelPaint.getStrokeWidth() * 0.5F
					+ linePaint.getStrokeMiter() * 0.5F + 60*density;
			barRight = radius + wheelPaint.getStrokeWidth()* 0.5F;
			barBottom = barTop + 30*density;
		 }
		// 初始化灰度
		this.grayColors = new int[] { Color.BLACK, Color.BLACK, 0xff666666, 0xff999999,
				Color.WHITE, Color.WHITE };
		grayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		grayPaint.setStrokeWidth(5);
		grayLeft = -radius - wheelPaint.getStrokeWidth() * 0.5F;
		grayTop = radius + wheelPaint.getStrokeWidth() * 0.5F
				+ linePaint.getStrokeMiter() * 0.5F + 22*density;
		grayRight = radius + wheelPaint.getStrokeWidth() * 0.5F;
		grayBottom = grayTop + 30*density;

	}

	private int blackWhiteAt(int[] colors, float x) {
		int level = 0;
		if (x > 0.0F)
			level = 254;

		return Color.rgb(level, level, level);
	}

	private boolean inBar(float x, float y) {
		boolean onBar = (x <= this.barRight)
				&& (x >= this.barLeft)
				&& (y <= this.barBottom)
				&& (y >= this.barTop);
		return onBar;
	}

	/**
	 * Both sides carry pi, so this is a strict squared-distance test against radius squared.
	 */
	private boolean inCircle(float x, float y,
			float radius) {
		return Math.PI
				* (x * x + y * y) < Math.PI
				* radius * radius;
	}

	private boolean inGray(float x, float y) {
		boolean onGray = (x <= this.grayRight)
				&& (x >= this.grayLeft)
				&& (y <= this.grayBottom)
				&& (y >= this.grayTop);
		return onGray;
	}

	/**
	 * Strict on both edges: a point exactly on the inner or outer edge counts as outside.
	 */
	private boolean inRing(float x, float y,
			float outerRadius, float innerRadius) {
		double area = Math.PI
				* (x * x + y * y);
		return (area < Math.PI * outerRadius * outerRadius
				&& area > Math.PI * innerRadius * innerRadius);
	}

	private int interpolate(int start, int end, float fraction) {
		// interpolate(255, 0, 0.5) gives 255 + round(-127.5) = 128.
		return start + Math.round(fraction * (end - start));
	}

	/**
	 * The left half shifts x up by barRight so [-barRight, 0) maps to 0..1 between black and the
	 * middle color; the right half maps 0..barRight between middle and white. With barRight 175, x
	 * = -87.5 lands halfway to the middle color and x = 87.5 halfway to white.
	 */
	private int blendEndpoints(int[] colors, float x) {
		int startColor;
		int endColor;
		if (x < 0.0F) {
			startColor = colors[0];
			endColor = colors[1];
			x += this.barRight;
		} else {
			startColor = colors[1];
			endColor = colors[2];
		}
		float f = x / this.barRight;
		return Color.argb(interpolate(Color.alpha(startColor),
				Color.alpha(endColor), f), interpolate(
				Color.red(startColor), Color.red(endColor), f),
				interpolate(Color.green(startColor),
						Color.green(endColor), f), interpolate(
						Color.blue(startColor),
						Color.blue(endColor), f));
	}

	/**
	 * For 7 colors and p = 0.5, position = 3.0, so i = 3 and the blend is fully entry 3. Inputs at or
	 * beyond 0 and 1 are clamped to the end colors, so i + 1 never runs past the array.
	 */
	private int sampleColors(int[] colors, float p) {
		if (p <= 0.0F)
			return colors[0];
		if (p >= 1.0F)
			return colors[colors.length - 1];
		// On the ring, p = 0.25 gives position 1.5, halfway between 0xffFF00FF and 0xff0000FF,
		// which is 0xff8000FF.
		float position = p * (colors.length - 1);
		int i = (int) position;
		float fraction = position - i;
		int startColor = colors[i];
		int endColor = colors[i + 1];
		return Color.argb(interpolate(Color.alpha(startColor), Color.alpha(endColor), fraction),
				interpolate(Color.red(startColor), Color.red(endColor), fraction), interpolate(
						Color.green(startColor), Color.green(endColor), fraction), interpolate(
						Color.blue(startColor), Color.blue(endColor), fraction));
	}

	public void setPaintColor(int color) {
		// Changes only the displayed color, not currentColor, so getColor can differ until the
		// next listener-backed change.
		this.colorPaint.setColor(color);
		invalidate();
	}

	public String getColor() {
		// Drops the first two hex digits, the alpha byte of an opaque color: 0xff123456 gives
		// "123456".
		String hexString = Integer.toHexString(currentColor).toString()
				.substring(2);
		return hexString;
	}

	public int getColorInt() {
		return currentColor;
	}

	public boolean getEnabled() {
		return enabled;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 从中心开始
		int divide = 2;
		int offset = -50;
		// Integer halves then a 50-pixel lift; onTouchEvent subtracts the same offsets so touches
		// and drawing share one origin.
		canvas.translate(viewWidth / divide, (viewHeight / divide) + offset);
		canvas.drawCircle(0, 0, circleRadius, colorPaint); // 仅仅中心圆

		// Pressed draws a full-alpha outline one stroke width outside the disc; highlighted, after
		// the finger slid off, draws it at alpha 144.
		if (centerPressed || centerHighlighted) {
			int color = colorPaint.getColor();
			colorPaint.setStyle(Paint.Style.STROKE);
			if (centerPressed)
				colorPaint.setAlpha(255);
			else if (centerHighlighted) {
				colorPaint.setAlpha(144);
			}
			canvas.drawCircle(0, 0, circleRadius + colorPaint.getStrokeWidth(),
					colorPaint);
			colorPaint.setStyle(Paint.Style.FILL);
			// Restoring the saved color also resets the alpha changed above, so the next frame's
			// disc is drawn opaque and filled.
			colorPaint.setColor(color);
		}

		// 颜色盘
		RectF oval = new RectF(-radius, -radius, radius, radius);
		canvas.drawOval(oval, wheelPaint);

		// 绘制饱和度黑白条
		if (rectVisible) {
			
			// Ties the bar's middle stop to the ring pick only during a ring drag or before any
			// touch, so dragging the bar leaves its own gradient still.
			if (touchedRing)
				barColors[1] = colorPaint.getColor();
			 // Rebuilt every frame because the middle stop can change.
			 shader = new LinearGradient(barLeft, 0.0F, barRight, 0.0F, barColors, null, Shader.TileMode.MIRROR);
			barPaint.setShader(shader);
			canvas.drawRect(barLeft, barTop, barRight, barBottom, barPaint);
		}

		// 绘制灰度条，用两个长方形拼接
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.parseColor("#000000"));
		// Left half black and right half white, matching the sign test in blackWhiteAt.
		canvas.drawRect(grayLeft, grayTop, grayLeft + (grayRight - grayLeft)
				/ 2, grayBottom, paint);
		paint.setColor(Color.parseColor("#FFFFFF"));
		canvas.drawRect(grayLeft + (grayRight - grayLeft) / 2, grayTop,
				grayRight, grayBottom, paint);// gray

		// Outlines sit half a stroke outside each edge and the vertical lines reach a full stroke
		// past, so the corners close.
		float lineRadius = linePaint.getStrokeWidth() / 2.0F;
		// 绘制线
		if (rectVisible) {
			canvas.drawLine(barLeft - lineRadius, barTop - 2 * lineRadius,
					barLeft - lineRadius, barBottom + 2 * lineRadius, linePaint);
			canvas.drawLine(barLeft - 2 * lineRadius, barTop - lineRadius,
					barRight + 2 * lineRadius, barTop - lineRadius, linePaint);
			canvas.drawLine(barRight + lineRadius, barTop - 2 * lineRadius,
					barRight + lineRadius, barBottom + 2 * lineRadius,
					linePaint);
			canvas.drawLine(barLeft - 2 * lineRadius, barBottom + lineRadius,
					barRight + 2 * lineRadius, barBottom + lineRadius,
					linePaint);
		}
		canvas.drawLine(grayLeft - lineRadius, grayTop - 2 * lineRadius,
				grayLeft - lineRadius, grayBottom + 2 * lineRadius, linePaint);
		canvas.drawLine(grayLeft - 2 * lineRadius, grayTop - lineRadius,
				grayRight + 2 * lineRadius, grayTop - lineRadius, linePaint);
		canvas.drawLine(grayRight + lineRadius, grayTop - 2 * lineRadius,
				grayRight + lineRadius, grayBottom + 2 * lineRadius, linePaint);
		canvas.drawLine(grayLeft - 2 * lineRadius, grayBottom + lineRadius,
				grayRight + 2 * lineRadius, grayBottom + lineRadius, linePaint);

		super.onDraw(canvas);

	}

	// 定义该View的宽高。
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The plain pixel counts carry no mode bits, so they read as UNSPECIFIED and View falls
		// back to the minimum sizes set in the constructor.
		super.onMeasure(viewWidth, viewHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the event unconsumed while disabled.
		if (!enabled)
			return false;

		boolean onDraw = false;
		float x = event.getX() - viewWidth / 2;
		// Same shift as onDraw, so x and y are relative to the wheel center.
		float y = event.getY() - viewHeight / 2 + 50;
		// 在色环内
		boolean touchedRingTemp = inRing(x, y, radius
				+ wheelPaint.getStrokeWidth() / 2,
				radius - wheelPaint.getStrokeWidth() / 2);
		// 在中心圆内
		boolean touchedCircleTemp = inCircle(x, y, circleRadius);
		// 在饱和度条内
		boolean barTemp = inBar(x, y);
		// 在灰度条内
		boolean inGray = inGray(x, y);
		switch (event.getAction()) {
		// Only the down event decides which region owns the gesture; with no break it falls into
		// the move handling, so the first touch already applies a color.
		case MotionEvent.ACTION_DOWN:
			touchedRing = touchedRingTemp;
			touchedBar = barTemp;
			touchedGray = inGray;
			this.centerPressed = touchedCircleTemp;

		case MotionEvent.ACTION_MOVE:
			onDraw = true;
			// 如果按下的范围是颜色盘
			if (touchedRing && touchedRingTemp) {
				// With y pointing down atan2 grows clockwise like the sweep gradient, and wrapping
				// negatives into [0, 1) gives the gradient position under the finger.
				float angle = (float) Math.atan2(y, x);
				float up = (float) (angle / (2.0D * Math.PI));
				if (up < 0.0F)
					up += 1.0F;
				colorPaint.setColor(sampleColors(ringColors, up));
				if (changedListener != null) {
					// currentColor is updated only when a change listener is set.
					currentColor = colorPaint.getColor();
					changedListener.onColorChanged(currentColor,
							Color.red(currentColor), Color.green(currentColor),
							Color.blue(currentColor), x, y);

				}

				// 如果按下的范围是饱和度条
			} else if (touchedBar && barTemp) {
				colorPaint.setColor(blendEndpoints(barColors, x));
				if (changedListener != null) {
					currentColor = colorPaint.getColor();
					changedListener.onColorChanged(currentColor,
							Color.red(currentColor), Color.green(currentColor),
							Color.blue(currentColor), x, y);
				}
			} else if (touchedGray && inGray) {
				colorPaint.setColor(blackWhiteAt(grayColors, x));
				if (changedListener != null) {
					currentColor = colorPaint.getColor();
					changedListener.onColorChanged(currentColor,
							Color.red(currentColor), Color.green(currentColor),
							Color.blue(currentColor), x, y);
				}
			}

			// Staying on the disc keeps it pressed; sliding off after a press makes it
			// highlighted, and the break keeps that flag; otherwise both end false.
			if (this.centerPressed && touchedCircleTemp || (centerHighlighted)
					&& touchedCircleTemp)
				this.centerPressed = true;
			else if (this.centerPressed || (this.centerHighlighted)) {
				this.centerPressed = false;
				this.centerHighlighted = true;
				break;
			} else
				this.centerPressed = false;
			centerHighlighted = false;
			break;

		case MotionEvent.ACTION_UP:
			onDraw = true;
			// A click needs the press to start on the disc and the release to land on it.
			if (centerPressed && touchedCircleTemp && this.clickListener != null) {
				int color = this.colorPaint.getColor();
				clickListener.onColorClick(color, Color.red(color),
						Color.green(color), Color.blue(color), x, y);
			}
			// Clearing touchedRing freezes the bar's middle stop at the last ring pick.
			if (touchedRing)
				touchedRing = false;
			if (touchedBar)
				touchedBar = false;
			if (centerPressed)
				centerPressed = false;
			if (centerHighlighted)
				centerHighlighted = false;
			onDraw = true;
		}
		if (onDraw)
			invalidate();
		return true;
	}

	public void setChangedListener(OnColorChangedListener listener) {
		changedListener = listener;
	}

	/**
	 * Sets the reported and displayed color; the bar's middle stop follows only if touchedRing is
	 * true at the next draw.
	 */
	public void setCurrentColor(int color) {
		currentColor = color;
		setPaintColor(color);
	}

	@Override
	public void setEnabled(boolean enabled) {
		 // Does not call View.setEnabled, so only this flag changes, and onTouchEvent reads it.
		 this.enabled = enabled;
		}

	public void setOnClick(OnColorClickListener listener) {
		 clickListener = listener;
	}

	public void setRectVisible(boolean visible) {
		// Hides or shows the bar and its outline in onDraw; its bounds stay set.
		rectVisible = visible;

		invalidate();
	}

	public static abstract interface OnColorClickListener {
		public abstract void onColorClick(int color, int red, int green,
				int blue, float x, float y);
	}

	public static abstract interface OnColorChangedListener {
		public abstract void onColorChanged(int currentColor, int currentRed,
				int currentGreen, int currentBlue, float x,
				float y);
	}

}
