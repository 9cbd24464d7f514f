package com.clj.fastble.exception;

/**
 * Stand-in for the FastBle library: why a connect, notify or write failed.
 */
public class BleException {
    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException{" + description + "}";
    }
}
