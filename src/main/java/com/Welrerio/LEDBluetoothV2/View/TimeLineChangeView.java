/*
 * Plots a brightness transition as one straight line on a chart, with brightness 0 to 100% up the
 * y axis and clock time along the x axis. setTransition stores a start and an end TimePoint,
 * widens the axis and realigns its start time, then invalidates. onDraw paints the background, the
 * horizontal grid, the time axis, the rotated axis label and finally the line. valueToY and
 * timeToX turn the stored points into pixels from the margins and the bounds set in onSizeChanged,
 * which must run before any drawing. Until setTransition runs, the axis shows 8 ticks of 5 minutes
 * from the current time rounded down.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.Welrerio.LEDBluetoothV2.Common.App;
import com.aurora.LEDBlue.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public class TimeLineChangeView extends View {
    private final Context context;
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private Rect bounds;
    private int topMargin = 0;
    private int leftMargin = 0;
    private int bottomMargin = 0;
    private int rightMargin = 0;
    /**
     * The axis covers intervalCount times minuteStep minutes: 40 by default, 100 after
     * setTransition.
     */
    private float intervalCount = 8;
    private int minuteStep = 5;
    /**
     * Left edge of the time axis; its minute is rounded down to a multiple of minuteStep.
     */
    private Calendar startTime = Calendar.getInstance();
    ArrayList<TimePoint> points = new ArrayList<TimePoint>();
    Paint textPaint = new Paint();
    Paint backgroundPaint = new Paint();
    Paint redPaint = new Paint();
    Paint greenPaint = new Paint();
    Paint bluePaint = new Paint();
    private Paint gridPaint = new Paint();

    public TimeLineChangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public TimeLineChangeView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public TimeLineChangeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private float valueToY(float value) {
        int height = bounds.height();
        // Maps a 0 to 1 fraction onto the plot area: with height 200, topMargin 5 and bottomMargin
        // 15, value 0 gives 185 (the 0% line), 1 gives 5 and 0.5 gives 95.
        return height - bottomMargin - (height - topMargin - bottomMargin) * value;
    }

    private float timeToX(Calendar time) {
        int width = bounds.width();
        int height = bounds.height();
        // Pixels per second: the plot width divided by the axis length in seconds. With width 400,
        // margins of 30 and 15 and the 100-minute axis, unit is 355 / 6000.
        float unit = (width - leftMargin - rightMargin) / (60f * minuteStep * intervalCount);
        // Whole seconds since startTime times unit, offset by leftMargin; 30 minutes after the
        // start gives 1800 * 355 / 6000 + 30 = 136.5. Times before startTime land left of the
        // margin.
        return 1f * (int) ((time.getTimeInMillis() - startTime.getTimeInMillis()) / 1000l) * unit + leftMargin;
    }

    private void init() {
        // For example, minute 37 with minuteStep 5 becomes floor(7.4) * 5 = 35.
        int startMinute = (int) Math.floor(startTime.get(Calendar.MINUTE) * 1f / minuteStep) * minuteStep;
        startTime.set(Calendar.MINUTE, startMinute);
        startTime.set(Calendar.SECOND, 0);
        gridPaint.setColor(Color.GRAY);
        topMargin = (int) App.scaleByDensity(5);
        leftMargin = (int) App.scaleByDensity(30);
        bottomMargin = (int) App.scaleByDensity(15);
        rightMargin = (int) App.scaleByDensity(15);


        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        float fontSize = App.scaleByDensity(10);
        textPaint.setTextSize(fontSize);


        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setDither(true);

        redPaint.setColor(Color.parseColor("#FFFF0000"));
        redPaint.setStrokeWidth(App.scaleByDensity(1.5f));
        redPaint.setAntiAlias(true);
        redPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        greenPaint.setColor(Color.parseColor("#FF00FF00"));
        greenPaint.setStrokeWidth(App.scaleByDensity(1.5f));
        greenPaint.setAntiAlias(true);
        greenPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        bluePaint.setColor(Color.parseColor("#FF0000FF"));
        bluePaint.setStrokeWidth(App.scaleByDensity(1.5f));
        bluePaint.setAntiAlias(true);
        bluePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

    }

    private void drawTimeAxis(Canvas canvas) {
        int width = bounds.width();
        int height = bounds.height();
        int baseline = 0;
        float textY = height - bottomMargin;

        canvas.drawLine(leftMargin, baseline, leftMargin, bounds.height(), gridPaint);
        timeFormat.setCalendar(startTime);
        String startTimeString = timeFormat.format(startTime.getTime());
        drawTimeLabel(canvas, leftMargin, textY, startTimeString);

        // One grid line per minuteStep; only even ticks get a label, so the default axis is
        // labelled every 10 minutes and the axis after setTransition every 20.
        for (int tick = 1; tick <= intervalCount; tick++) {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(startTime.getTimeInMillis());
            time.add(Calendar.MINUTE, tick * minuteStep);
            float x = timeToX(time);
            canvas.drawLine(x, topMargin, x, textY, gridPaint);
            if (tick % 2 == 0) {
                timeFormat.setCalendar(time);
                drawCenteredText(canvas, x, textY, timeFormat.format(time.getTime()));
            }
        }
    }

    private void drawBrightnessLabel(Canvas canvas, float baseline) {
        String brightnessString = context.getString(R.string.str_Brightness);
        Paint p = new Paint();
        p.setAntiAlias(true);

        p.setTextSize(App.scaleByDensity(13));


        float textWidth = textPaint.measureText(brightnessString);

        float x = App.scaleByDensity(2);
        // The text is rotated 90 degrees around its own start point so it runs down the left edge;
        // the canvas is rotated back afterwards so the curve, drawn later, is not turned.
        canvas.rotate(90f, x, baseline);
        canvas.drawText(brightnessString, x, baseline, textPaint);

        canvas.rotate(-90f, x, baseline);
    }

    private void drawCenteredText(Canvas canvas, float x, float y, String text) {
        Paint.FontMetrics fontmetrics = textPaint.getFontMetrics();
        // fontmetrics.top is negative, so subtracting it puts the text's top edge at y and hangs
        // the label just below the 0% line; x is moved left by half the text width to center it.
        canvas.drawText(text, x - textPaint.measureText(text) / 2f, y - fontmetrics.top, textPaint);
    }

    private void drawPercentLabel(Canvas canvas, float y, String text, boolean alignBaseline) {
        Paint.FontMetrics fontmetrics = textPaint.getFontMetrics();

        float textWidth = textPaint.measureText(text);
        // Right-aligns the label so it ends 5 pixels left of the plot area.
        float x = leftMargin - textWidth - 5;
        if (alignBaseline == false) {
            // Moves labels that are not baseline-aligned down by twice the descent, so 50% and
            // 100% sit just under their grid line instead of on it.
            y += fontmetrics.descent * 2;
        }
        canvas.drawText(text, x, y, textPaint);
    }

    private void drawHorizontalGrid(Canvas canvas) {

        int width = bounds.width();
        int height = bounds.height();

        float y = height - bottomMargin;

        // The 0% line spans the full width, unlike the level lines below, which stop at the plot
        // margins.
        canvas.drawLine(0, y, width, y, gridPaint);
        drawPercentLabel(canvas, y - 2, "0%", true);

        int levelCount = 10;
        // Ten equal bands from the bottom margin line to the top margin; labels go at 50% (level = 5)
        // and 100% (level = 10).
        float unit = (height - topMargin - bottomMargin) / (float) levelCount;

        float rightX = width - rightMargin;
        for (int level = 1; level <= levelCount; level++) {
            y = height - level * unit - bottomMargin;
            canvas.drawLine(leftMargin, y, rightX, y, gridPaint);
            if (level == 5) {
                drawPercentLabel(canvas, y, "50%", false);
            } else if (level == 10) {
                drawPercentLabel(canvas, y, "100%", false);
            }
        }
    }

    private void drawTimeLabel(Canvas canvas, float x, float y, String text) {
        Paint.FontMetrics fontmetrics = textPaint.getFontMetrics();

        float textWidth = textPaint.measureText(text);
        x += 5;
        // The start-time label begins 5 pixels right of the left axis line, top-aligned at y the
        // same way as drawCenteredText.
        canvas.drawText(text, x, y - fontmetrics.top, textPaint);
    }

    /**
     * Needs two points; before setTransition the list is empty and no curve is drawn.
     */
    private void drawCurve(Canvas canvas) {
        if (points.size() < 2) return;
        Paint linePaint = new Paint();


        int color = Color.BLACK;
        linePaint.setColor(color);
        linePaint.setStrokeWidth(App.scaleByDensity(1f));
        linePaint.setAntiAlias(true);
        linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Only the first two points are joined, by a single straight segment from start to end.
        Calendar start = points.get(0).time;
        float lastY = valueToY(points.get(0).brightness);
        float lastX = timeToX(start);
        Calendar next = points.get(1).time;
        float y = valueToY(points.get(1).brightness);
        float x = timeToX(next);
        canvas.drawLine(lastX, lastY, x, y, linePaint);
    }

    private void drawBackground(Canvas canvas) {
        int width = bounds.width() - leftMargin - rightMargin;
        int height = bounds.height() - topMargin - bottomMargin;

        int topColor = Color.rgb(230, 250, 255);
        int centerColor = Color.WHITE;

        int colors[] = new int[]{topColor, centerColor, centerColor, topColor};
        float positions[] = new float[]{0f, 0.45f, 0.55f, 1f};

        backgroundPaint.setColor(topColor);
        // Fills only the plot area inside the margins, with the flat topColor.
        canvas.drawRect(leftMargin, topMargin, leftMargin + width, topMargin + height, backgroundPaint);
    }

    /**
     * Brightness arguments run 0 to 255 and become 0 to 1 fractions (128 gives about 0.502);
     * duration is in minutes, and hour and minute set a clock time on the current day.
     */
    public void setTransition(int startBrightness, int endBrightness, int duration, int hour, int minute) {
        // Switches the axis to ten 10-minute intervals, 100 minutes in all.
        intervalCount = 10f;
        minuteStep = 10;

        if (points == null)
            points = new ArrayList<TimePoint>();
        else
            points.clear();

        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);

        // The axis starts at the transition time rounded down to 10 minutes: 14:37 starts the axis
        // at 14:30, so the start point sits 7 minutes in.
        int startMinute = (int) Math.floor(minute * 1f / minuteStep) * minuteStep;


        startTime.setTimeInMillis(time.getTimeInMillis());
        startTime.set(Calendar.MINUTE, startMinute);
        startTime.set(Calendar.SECOND, 0);

        int brightness = startBrightness;
        TimePoint startPoint = new TimePoint();
        startPoint.time = time;
        startPoint.brightness = 1f * brightness / 255;
        points.add(startPoint);

        Calendar endTime = Calendar.getInstance();
        endTime.set(Calendar.HOUR_OF_DAY, hour + duration / 60);
        // Calendar is lenient by default, so an overflowing minute rolls over: 14:50 plus 25
        // minutes sets minute 75, which is read back as 15:15.
        endTime.set(Calendar.MINUTE, minute + duration % 60);
        endTime.set(Calendar.SECOND, 0);

        TimePoint endPoint = new TimePoint();
        endPoint.time = endTime;
        endPoint.brightness = 1f * endBrightness / 255;
        points.add(endPoint);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = bounds.height();

        // Background first and curve last, so each layer paints over the one before it.
        drawBackground(canvas);
        drawHorizontalGrid(canvas);
        drawTimeAxis(canvas);
        drawBrightnessLabel(canvas, App.scaleByDensity(20));

        drawCurve(canvas);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Every mapping and drawing helper reads this rectangle for the view's width and height.
        bounds = new Rect(0, 0, w, h);

    }

    /**
     * One point of the curve: brightness as a 0 to 1 fraction, and its clock time.
     */
    public class TimePoint {
        public float brightness;
        public Calendar time;
    }


}
