/*
 * Sends one command to a fixed HTTPS endpoint as a POST of form parameters, naming the command in
 * a request header, and turns the JSON reply into an ApiResponse. Callers build a client with a
 * command, add parameters, then call execute; each execute call posts the same parameter map
 * again.
 */
package com.Welrerio.LEDBluetoothV2.api;

import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceClient {
    BasicHttpClient http;
    ParameterMap params;

    public WebServiceClient(String cmd) {
        http = new BasicHttpClient("https://faqs.vendor.example/webble/Service/ZJ001.ashx");
        // The command travels only in this header; the posted body holds just the added
        // parameters.
        http.addHeader("zg-app-cmd", cmd);
        http.setConnectionTimeout(15000);

        params = http.newParams();
    }

    public ApiResponse execute() {
        return execute(15000);
    }

    public ApiResponse execute(int readTimeout) {
        int status = 0;
        http.setReadTimeout(readTimeout);

        HttpResponse res = http.post("", params);
        // A missing or non-200 reply returns code -1 with status still 0, since status is set only
        // after this check.
        if (res == null || res.getStatus() != 200) {
            return error(-1, "not reoponse", status);
        }

        status = res.getStatus();
        String content = res.getBodyAsString();

        JSONObject json;
        try {
            json = new JSONObject(content);
            boolean isOk = json.getBoolean("OK");

            if (isOk) {
                String result = json.getString("Result");
                return success(result);
            }
            else {
                int code = json.getInt("err_code");
                String msg = json.getString("err_msg");

                return error(code, msg, status);
            }
        }
        catch (JSONException ex) {
            // A malformed body or a missing key gives code 99 along with the HTTP status.
            return error(99, ex.getMessage(), status);
        }
    }

    public ApiResponse error(int code, String msg, int status) {
        ApiResponse r = new ApiResponse();
        r.success = false;
        r.errCode = code;
        r.errMessage = msg;
        r.status = status;
        return r;
    }

    public ApiResponse success(String content) {
        ApiResponse r = new ApiResponse();
        r.success = true;
        r.result = content;
        return r;
    }

    public void addParam(String key, String value) {
        params.add(key, value);
    }
}
