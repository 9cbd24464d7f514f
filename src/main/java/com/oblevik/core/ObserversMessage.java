package com.oblevik.core;

/**
 * What a client hands its observers: what is 0 for received data, 1 for the power read and 2 for
 * the time read of a timer client.
 */
public class ObserversMessage {
    public int what;
    public byte[] data;

    /**
     * Keeps the array passed in, not a copy.
     */
    public ObserversMessage(int what, byte[] data) {
        this.what = what;
        this.data = data;
    }
}
