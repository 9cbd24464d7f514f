package com.Welrerio.LEDBluetoothV2.Data;

/**
 * One lamp of a home-screen widget: a row of the WidgetConfiguration table (WidgetDao).
 */
public class WidgetConfig {
    /**
     * Package-private, so WidgetDao in the same package reads these fields directly.
     */
    String uuid;
    int widgetId;
    String deviceId;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
