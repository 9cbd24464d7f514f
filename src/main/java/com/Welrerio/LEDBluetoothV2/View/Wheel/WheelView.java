/*
 * Builds a vertical picker from equal-height TextView rows, fills them from a WheelAdapter around
 * currentItem, and turns touches into moves of currentItem. setViewAdapter and setVisibleItems
 * rebuild the rows, while setCyclic and setCurrentItem only refresh their text through showItems.
 * onTouchEvent turns drag distance into whole rows, and moveBy applies each move and marks the
 * gesture as scrolling; the up event ends the gesture.
 */
package com.Welrerio.LEDBluetoothV2.View.Wheel;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker: shows visibleItems rows of its adapter with the current item in the middle
 * row. Dragging moves the current item one row per row height; tapping a row picks it. Scrolling
 * listeners hear only the user's gestures, not setCurrentItem.
 */
public class WheelView extends LinearLayout {
    private WheelAdapter adapter;
    private int visibleItems = 5;
    /**
     * setCurrentItem keeps this index in range, wrapping it on a cyclic wheel.
     */
    private int currentItem = 0;
    private boolean cyclic = false;
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    /**
     * lastY holds the drag position not yet turned into rows, downY is where the gesture began,
     * and scrolling says whether this gesture has already moved the item and told listeners.
     */
    private float lastY;
    private float downY;
    private boolean scrolling;

    public WheelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setViewAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        buildRows();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        buildRows();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        showItems();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Out-of-range indexes wrap on a cyclic wheel and are ignored on another; the animated flag
     * is accepted as callers pass it, the row moves at once.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = itemCount();
        if (count == 0) return;
        if (cyclic) {
            // This also wraps negative indexes: -2 with 12 items gives ((-2 % 12) + 12) % 12 = 10.
            index = ((index % count) + count) % count;
        } else if (index < 0 || index >= count) {
            return;
        }
        currentItem = index;
        showItems();
    }

    private int itemCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private void buildRows() {
        removeAllViews();
        if (adapter == null) return;
        for (int i = 0; i < visibleItems; i++) {
            TextView row = new TextView(getContext());
            adapter.styleItemView(row);
            // Height 0 with weight 1 gives every row an equal share of the height, which rowHeight
            // relies on.
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
        showItems();
    }

    private void showItems() {
        int count = itemCount();
        int middle = visibleItems / 2;
        for (int i = 0; i < getChildCount(); i++) {
            TextView row = (TextView) getChildAt(i);
            // The middle row shows currentItem. With 5 rows and item 0, the rows hold -2 through
            // 2: on a plain wheel the first two are blank, and on a cyclic wheel with 12 items
            // they read 10 and 11.
            int index = currentItem + i - middle;
            if (cyclic && count > 0) index = ((index % count) + count) % count;
            row.setText(index >= 0 && index < count ? adapter.getItemText(index) : "");
            row.setBackgroundColor(i == middle ? Color.LTGRAY : Color.TRANSPARENT);
        }
    }

    private int rowHeight() {
        // Both maxima keep the divisor at least 1, so before layout, when the height is 0, a drag
        // counts one row per pixel instead of dividing by zero.
        return Math.max(1, getHeight() / Math.max(1, visibleItems));
    }

    private void moveBy(int rows) {
        int before = currentItem;
        setCurrentItem(cyclic ? currentItem + rows
                : Math.max(0, Math.min(itemCount() - 1, currentItem + rows)), false);
        // Listeners hear started only on the first move that changes the item, not on a drag
        // stopped at an end of a non-cyclic wheel.
        if (currentItem != before && !scrolling) {
            scrolling = true;
            for (OnWheelScrollListener l : scrollingListeners) l.onScrollingStarted(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemCount() == 0) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on down claims the rest of the gesture.
                lastY = downY = event.getY();
                scrolling = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // A finger moving up gives a positive count and advances the item, and the cast
                // truncates. With row height 40, lastY 200 and y 110, rows is 2 and lastY becomes
                // 120, keeping the 10 leftover pixels for the next move.
                int rows = (int) ((lastY - event.getY()) / rowHeight());
                if (rows != 0) {
                    lastY -= rows * rowHeight();
                    moveBy(rows);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A tap is an up with no item move and less than half a row of travel. It moves by
                // the tapped row's offset from the middle: y 30, row height 40 and 5 rows give 0 -
                // 2 = -2. That move sets scrolling, so a tap that changes the item fires both
                // started and finished.
                if (!scrolling && Math.abs(event.getY() - downY) < rowHeight() / 2f) {
                    moveBy((int) (event.getY() / rowHeight()) - visibleItems / 2);
                }
                if (scrolling) {
                    scrolling = false;
                    for (OnWheelScrollListener l : scrollingListeners) l.onScrollingFinished(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
