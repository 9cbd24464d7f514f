/*
 * Plots a stepped brightness ramp on a time chart. setTransition builds a list of TimePoints that
 * rise from 0 or fall from 255 in fixed steps at fixed intervals, sets a 100-minute axis starting
 * at the start time rounded down to 10 minutes, and invalidates. onDraw then paints the
 * background, the grid, the time axis and the rotated label, and drawCurve hands the points to
 * drawLines. valueToY and timeToX convert brightness fractions and times to pixels from the
 * margins and the bounds set in onSizeChanged, which has to run before the first draw. Until
 * setTransition is called the list is empty and no line appears.
 */
package com.Welrerio.LEDBluetoothV2.View;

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

public class TimeLineView extends View {

    /**
     * Consecutive pairs of points form the segments passed to drawLines; setTransition replaces
     * the whole list.
     */
    ArrayList<TimePoint> points = new ArrayList<TimePoint>();
    Paint textPaint = new Paint();
    Paint backgroundPaint = new Paint();
    Paint redPaint = new Paint();
    Paint greenPaint = new Paint();
    Paint bluePaint = new Paint();
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private Rect bounds;
    private int topMargin = 0;
    private int leftMargin = 0;
    private int bottomMargin = 0;
    private int rightMargin = 0;
    private final Context context;
    /**
     * The axis length is intervalCount times minuteStep minutes: 40 by default and 100 once
     * setTransition runs.
     */
    private float intervalCount = 8;
    private int minuteStep = 5;
    private Calendar startTime = Calendar.getInstance();
    private Paint gridPaint = new Paint();

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public TimeLineView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private float valueToY(float value) {
        int height = bounds.height();
        // A fraction of 0 maps to the bottom grid line and 1 to topMargin; with height 300 and
        // margins of 5 and 15, 0.25 gives 300 - 15 - 280 * 0.25 = 215.
        return height - bottomMargin - (height - topMargin - bottomMargin) * value;
    }

    private float timeToX(Calendar time) {
        int width = bounds.width();
        int height = bounds.height();
        // Plot width in pixels divided by the axis span in seconds (60 * minuteStep *
        // intervalCount).
        float unit = (width - leftMargin - rightMargin) / (60f * minuteStep * intervalCount);
        // Whole seconds after startTime, times unit, plus leftMargin; with unit 0.05, a time 10
        // minutes in lands at 600 * 0.05 = 30 pixels right of leftMargin.
        return 1f * (int) ((time.getTimeInMillis() - startTime.getTimeInMillis()) / 1000l) * unit + leftMargin;
    }

    private void init() {
        // Rounds the current minute down to a multiple of minuteStep, e.g. 52 becomes 50 with step
        // 5.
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

        // Ticks run from one minuteStep after the start to the axis end; every second tick gets a
        // centered time label, while the left edge already carries the start label.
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
        // Rotates around the text's start point so the label runs down the left margin; the
        // matching rotate back keeps drawCurve and later drawing unrotated.
        canvas.rotate(90f, x, baseline);
        canvas.drawText(brightnessString, x, baseline, textPaint);

        canvas.rotate(-90f, x, baseline);
    }

    private void drawCenteredText(Canvas canvas, float x, float y, String text) {
        Paint.FontMetrics fontmetrics = textPaint.getFontMetrics();
        // Subtracting the negative top metric places the text's top edge at y, under the 0% line,
        // and half the width is taken off x to center it on the tick.
        canvas.drawText(text, x - textPaint.measureText(text) / 2f, y - fontmetrics.top, textPaint);
    }

    private void drawPercentLabel(Canvas canvas, float y, String text, boolean alignBaseline) {
        Paint.FontMetrics fontmetrics = textPaint.getFontMetrics();

        float textWidth = textPaint.measureText(text);
        // The label ends 5 pixels left of leftMargin, whatever its width.
        float x = leftMargin - textWidth - 5;
        if (alignBaseline == false) {
            // Labels that are not baseline-aligned are moved down by twice the font descent,
            // placing 50% and 100% just under their lines.
            y += fontmetrics.descent * 2;
        }
        canvas.drawText(text, x, y, textPaint);
    }

    private void drawHorizontalGrid(Canvas canvas) {

        int width = bounds.width();
        int height = bounds.height();

        float y = height - bottomMargin;

        canvas.drawLine(0, y, width, y, gridPaint);
        drawPercentLabel(canvas, y - 2, "0%", true);

        int levelCount = 10;
        // With a plot height of 180 the band height is 18, so the 50% line lies 90 pixels above
        // the 0% line.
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
        // Starts 5 pixels right of x, with the text's top edge at y.
        canvas.drawText(text, x, y - fontmetrics.top, textPaint);
    }

    private void drawCurve(Canvas canvas) {
        Paint linePaint = new Paint();


        int color = Color.BLACK;
        linePaint.setColor(color);
        linePaint.setStrokeWidth(App.scaleByDensity(1f));
        linePaint.setAntiAlias(true);
        linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);


        // Two floats (x, y) per point; drawLines reads four floats per segment, so 24 points give
        // 12 segments.
        float[] pts = new float[points.size() * 2];
        int index = 0;
        for (TimePoint p : points) {
            pts[index++] = timeToX(p.time);
            pts[index++] = valueToY(p.brightness);
        }
        canvas.drawLines(pts, linePaint);
    }

    private void drawBackground(Canvas canvas) {
        int width = bounds.width() - leftMargin - rightMargin;
        int height = bounds.height() - topMargin - bottomMargin;

        int topColor = Color.rgb(230, 250, 255);
        int centerColor = Color.WHITE;

        int colors[] = new int[]{topColor, centerColor, centerColor, topColor};
        float positions[] = new float[]{0f, 0.45f, 0.55f, 1f};

        backgroundPaint.setColor(topColor);
        // Fills only the area inside the margins, with the flat topColor.
        canvas.drawRect(leftMargin, topMargin, leftMargin + width, topMargin + height, backgroundPaint);
    }

    /**
     * step is the brightness change per step in 0 to 255 units, interval is the number of seconds
     * between steps, increase chooses a ramp up from 0 or down from 255, and hour and minute set
     * the start time on the current day.
     */
    public void setTransition(int step, int interval, boolean increase, int hour, int minute) {
        int brightness;
        // Number of steps needed to cross 0 to 255: step 50 gives ceil(5.1) = 6, with the last
        // step clamped.
        int count = (int) Math.ceil(255f / step);
        intervalCount = 10f;
        minuteStep = 10;
        points = new ArrayList<TimePoint>();
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);

        // The axis starts at the start minute rounded down to 10: minute 37 gives 30.
        int startMinute = (int) Math.floor(minute * 1f / minuteStep) * minuteStep;


        startTime.setTimeInMillis(time.getTimeInMillis());
        startTime.set(Calendar.MINUTE, startMinute);
        startTime.set(Calendar.SECOND, 0);
        if (!increase)
            brightness = 255;
        else
            brightness = 0;
        TimePoint startPoint = new TimePoint();
        startPoint.time = time;
        startPoint.brightness = 1f * brightness / 255;
        points.add(startPoint);
        // points are stored as line-segment pairs for drawLines, giving a stepped curve
        for (int stepNumber = 1; stepNumber <= count; stepNumber++) {
            Calendar beforeStepTime = Calendar.getInstance();
            beforeStepTime.setTimeInMillis(time.getTimeInMillis());
            // Each step happens stepNumber * interval seconds after the start; with interval 30
            // the third step falls at +90 seconds.
            beforeStepTime.add(Calendar.SECOND, stepNumber * interval);

            TimePoint beforeStep = new TimePoint();
            beforeStep.time = beforeStepTime;
            beforeStep.brightness = 1f * brightness / 255;
            points.add(beforeStep);
            // Added twice: the first copy ends the flat segment at the previous level, and the
            // second starts the vertical segment at this step's time.
            points.add(beforeStep);


            if (increase) {
                brightness += step;
                // The clamp keeps the fraction within 0 to 1; with step 50 going up, the levels
                // are 0, 50, 100, 150, 200, 250 and then 255 instead of 300.
                if (brightness > 255)
                    brightness = 255;
            } else {
                brightness -= step;
                if (brightness < 0)
                    brightness = 0;
            }
            {
                Calendar afterStepTime = Calendar.getInstance();
                afterStepTime.setTimeInMillis(time.getTimeInMillis());
                afterStepTime.add(Calendar.SECOND, stepNumber * interval);

                TimePoint afterStep = new TimePoint();
                afterStep.time = afterStepTime;
                afterStep.brightness = 1f * brightness / 255;
                points.add(afterStep);
                // The last after-step point is added only once, so the list ends on a complete
                // pair: 4 * count points in all, e.g. 24 for count 6.
                if (stepNumber != count)
                    points.add(afterStep);
            }
        }


        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = bounds.height();

        // Background first and curve last, so the line is drawn over the grid and the labels.
        drawBackground(canvas);
        drawHorizontalGrid(canvas);
        drawTimeAxis(canvas);
        drawBrightnessLabel(canvas, App.scaleByDensity(20));

        drawCurve(canvas);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Every mapping and drawing helper reads this rectangle for the view's size.
        bounds = new Rect(0, 0, w, h);

    }

    /**
     * One vertex of the stepped curve: brightness as a 0 to 1 fraction, and its clock time.
     */
    public class TimePoint {
        public float brightness;
        public Calendar time;
    }


}
