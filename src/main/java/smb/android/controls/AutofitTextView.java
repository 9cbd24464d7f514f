/*
 * A TextView that shrinks its text size until the whole text, measured as one line, fits the width
 * minus padding. When the view is measured, changes width or changes text, fitTextToWidth measures
 * the text at the maximum size on a private Paint copied from the view's paint. If the text
 * overflows, findTextSize binary-searches a smaller size. The chosen size, never below the
 * minimum, is set in pixels. The maximum is captured once in init, so every fit starts from the
 * same ceiling.
 */
package smb.android.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutofitTextView extends TextView {
    // Minimum size of the text in pixels
    private static final int DEFAULT_MIN_TEXT_SIZE = 15;
    // How precise we want to be when reaching the target textWidth size
    private static final float DEFAULT_PRECISION = 0.5f;

    /**
     * Floor in pixels for a searched size; it does not apply when the text already fits at the
     * maximum.
     */
    private float _minTextSize;

    /**
     * Starting size in pixels. Because it is kept apart from getTextSize, text that becomes
     * shorter grows back to this size on the next fit.
     */
    private float _maxTextSize;

    /**
     * The search stops once its interval is narrower than this many pixels.
     */
    private float _precision;

    /**
     * Scratch paint for measuring, so the search never changes the size on the view's own paint.
     */
    private Paint paint;

    /**
     * Constructor
     */
    public AutofitTextView(Context context) {
        super(context);
        init();
    }

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * 根据提供的参数计算出最合适的字体
     *
     * @param lowerLimit       size下限，target <
     * @param upperLimit       size上限, target >
     */
    private float findTextSize(Resources r, String text, float textWidth, float lowerLimit, float upperLimit) {
        // Bisection. It measures the text at the midpoint, recurses into the lower half when that
        // is too wide and into the upper half when it is too narrow. lowerLimit is only ever 0 or
        // a size measured as fitting, so returning it errs toward fitting. With limits 0 and 40
        // and precision 0.5, seven halvings bring the interval to 0.3125 and the next call
        // returns.
        float target = (lowerLimit + upperLimit) / 2;
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, target, r.getDisplayMetrics()));
        float currentWidth = paint.measureText(text);

        if (upperLimit - lowerLimit < _precision) {
            return lowerLimit;
        } else if (currentWidth > textWidth) {     //大于
            return findTextSize(r, text, textWidth, lowerLimit, target);
        } else if (currentWidth < textWidth) {     //小于
            return findTextSize(r, text, textWidth, target, upperLimit);
        } else {
            return target;
        }
    }

    private void init() {
        _minTextSize = DEFAULT_MIN_TEXT_SIZE;
        // init runs after super, so getTextSize reads the size the constructor applied, in pixels.
        _maxTextSize = getTextSize();
        _precision = DEFAULT_PRECISION;

        paint = new Paint();
    }

    /**
     * 根据当前的确定条件，设置合适的字体大小
     */
    private void fitTextToWidth(String s, int textWidth) {
        // A zero width, as getWidth reports before layout, skips fitting until a real width
        // arrives.
        if (textWidth <= 0) {
            return;
        }

        // If padding meets or exceeds the width, appWidth is zero or negative, the search shrinks
        // to 0, and the minimum size is used.
        int appWidth = textWidth - getPaddingLeft() - getPaddingRight();
        String text = s;
        float hi = _maxTextSize;
        float lo = 0;

        Context context = getContext();
        Resources r = Resources.getSystem();

        if (null != context) {
            r = context.getResources();
        }

        // Copies typeface and other settings so measurements match what is drawn, then measures at
        // the maximum size.
        paint.set(this.getPaint());
        paint.setTextSize(hi);

        // A smaller size is searched only when the text overflows at the maximum; otherwise the
        // maximum is set back.
        if ((paint.measureText(text) > appWidth)) {
            float size = findTextSize(r, text, appWidth, lo, _maxTextSize);
            hi = size < _minTextSize ? _minTextSize : size;
        }

        // Pixel units match _maxTextSize and _minTextSize. A changed size can cause another
        // measure pass, which computes the same size.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, hi);
    }

    public float getMaxTextSize() {
        return _maxTextSize;
    }

    public float getMinTextSize() {
        return _minTextSize;
    }

    public float getPrecision() {
        return _precision;
    }

    /**
     * 每次测量尺寸时重新调整字体大小
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Takes the spec size whatever its mode, not the width super.onMeasure settled on.
        int textWidth = MeasureSpec.getSize(widthMeasureSpec);
        String text = getText().toString();

        fitTextToWidth(text, textWidth);
    }

    /**
     * 尺寸发生变化时重新调整字体大小
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only width matters to the fit, so a change in height alone is ignored.
        if (w != oldw) {
            String text = getText().toString();
            fitTextToWidth(text, w);
        }
    }

    /**
     * 文本变化时重新调整字体大小
     */
    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // getWidth is 0 before the first layout, so text set early is fitted later by onMeasure.
        fitTextToWidth(text.toString(), getWidth());
    }

    /**
     * Takes effect at the next fit and does not refit the text at once.
     */
    public void setMaxTextSize(int size) {
        this._maxTextSize = size;
    }

    public void setMinTextSize(int minTextSize) {
        this._minTextSize = minTextSize;
    }

    /**
     * Must stay above zero. With zero, float midpoints can stop shrinking the interval and the
     * recursion in findTextSize does not end.
     */
    public void setPrecision(float precision) {
        this._precision = precision;
    }
}
