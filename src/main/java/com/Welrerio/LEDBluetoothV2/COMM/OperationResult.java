/*
 * Holds a status code with either a value or an error message: setValue stores the value and sets
 * code 200, while setErrorMessage and the no-argument constructor set code 0. Both constructors
 * overwrite the field initializers.
 */
package com.Welrerio.LEDBluetoothV2.COMM;

public class OperationResult<T> {
    private int code = 1;
    private String errorMessage = "";
    private T value;

    public OperationResult() {
        this.code = 0;
        this.errorMessage = "No error message";
    }

    public OperationResult(int code, String errorMessage) {
        this.code = code;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setValue(T value) {
        this.value = value;
        this.code = 200;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        this.code = 0;
    }

    public int getCode() {
        return this.code;
    }

    public T getValue() {
        return this.value;
    }
}
