package com.Welrerio.LEDBluetoothV2.View.Wheel;

/**
 * Told when the user starts dragging a WheelView and when the drag ends on an item.
 */
public interface OnWheelScrollListener {
    /**
     * Called once per drag, at the first step that really changes the item, not at touch down.
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * Called on lift, and only after onScrollingStarted was called for the same gesture.
     */
    void onScrollingFinished(WheelView wheel);
}
