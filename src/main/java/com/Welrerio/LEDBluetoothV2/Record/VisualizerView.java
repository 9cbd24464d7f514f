/*
 * Draws barCount vertical bars rising from the bottom edge in an evenly spaced row, one per
 * leading entry of data, with bar height taken from the byte value; while data is null nothing is
 * drawn.
 */
package com.Welrerio.LEDBluetoothV2.Record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class VisualizerView extends View {

    private byte[] data;
    private float[] points;
        private int barCount=48;
    private Rect bounds;
    private Paint paint;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        this.bounds = new Rect();
        this.data = null;
        this.paint = new Paint();
        this.paint.setStrokeWidth(8f);
        this.paint.setAntiAlias(true);
        this.paint.setColor(Color.rgb(0, 128, 255));
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.data == null) {
            return;
        }

        // Each line takes four floats: start x, start y, end x and end y. The array is grown only
        // when too small and is otherwise reused.
        if (this.points == null || this.points.length < this.data.length * 4) {
            this.points = new float[this.data.length * 4];
        }

        Rect bounds = this.bounds;
        bounds.set(0, 0, getWidth(), getHeight());

        int offset = bounds.width() / barCount;
        int max = bounds.height();

        for (int i=0; i<barCount; i++) {
            byte level=this.data[i];
            // Negative bytes are drawn as 127, the tallest bar, and are written back to data.
            if(level<0){
                level=127;
                this.data[i]=level;
            }

            // Bars sit at slot centers: a width of 480 gives offset 10, so bar 3 is at x 35 and
            // rises level pixels from the bottom.
            int x = offset*i+offset/2;
            this.points[i*4] = x;
            this.points[i*4 + 1] = max;
            this.points[i*4 + 2] = x;
            this.points[i*4 + 3] = max - level;
        }

        canvas.drawLines(this.points, this.paint);

    }
}
