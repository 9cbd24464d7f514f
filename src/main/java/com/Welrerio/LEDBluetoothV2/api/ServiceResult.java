package com.Welrerio.LEDBluetoothV2.api;

/**
 * The outcome of a service call: code 0 with the data on success, else an error code and message.
 */
public class ServiceResult<T> {
    private int code;
    private String message;
    private T data;

    /**
     * Code starts at 0, so an untouched result reads as success with null data.
     */
    public ServiceResult() {
    }

    /** A failed result with that message, coded as an exception is in ColorIdService. */
    public ServiceResult(String message) {
        setError(-99, message);
    }

    public void setResult(T data) {
        // Any earlier message stays. Only the code and data change.
        this.code = 0;
        this.data = data;
    }

    public void setError(int code, String message) {
        // Earlier data is kept, so check the code before reading it.
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
