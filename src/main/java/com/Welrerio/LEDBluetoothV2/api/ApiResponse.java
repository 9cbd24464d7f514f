package com.Welrerio.LEDBluetoothV2.api;

/**
 * The reply of one WebServiceClient call: the result on success, else the error code and message.
 * status is the HTTP status once a 200 reply arrived, else 0.
 */
public class ApiResponse {
    public boolean success;
    public String result;
    public int errCode;
    public String errMessage;
    /**
     * Also 0 when no reply came at all, so it alone cannot tell failure kinds apart.
     */
    public int status;
}
