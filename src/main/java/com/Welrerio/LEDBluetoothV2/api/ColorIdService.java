/*
 * Requests a custom color ID from the web service by posting a hex color and a name through
 * WebServiceClient, then wraps the reply in a ServiceResult holding either the returned string or
 * an error.
 */
package com.Welrerio.LEDBluetoothV2.api;

public class ColorIdService {

    public static boolean enabled;

    public static ServiceResult<String> generateColorId(String hex, String username) {
        ServiceResult<String> result = new ServiceResult<>();
        WebServiceClient client = new WebServiceClient("GenerateCustomColorID");
        client.addParam("DataHex", hex);
        client.addParam("CustomName", username);

        try {
            ApiResponse response = client.execute();
            if (response.success) {
                result.setResult(response.result);
            }
            else {
                result.setError(response.errCode, response.errMessage);
            }
        }
        catch (Exception ex) {
            // Any thrown failure is reported with code -99.
            result.setError(-99, ex.getLocalizedMessage());
        }

        return result;
    }
}
