package com.clj.fastble.scan;

/**
 * Stand-in for the FastBle library: which advertised names a scan reports (by prefix when fuzzy,
 * else whole), how long it runs, and whether connections auto-connect.
 */
public class BleScanRuleConfig {
    private String[] deviceNames;
    private boolean fuzzy;
    private long scanTimeOut = 10000;
    private boolean autoConnect;

    public boolean matches(String name) {
        if (deviceNames == null || deviceNames.length == 0) return true;
        if (name == null) return false;
        for (String rule : deviceNames) {
            // Fuzzy matching here checks only for a prefix, whereas FastBle's own scan accepts a
            // name that contains the rule anywhere.
            if (fuzzy ? name.startsWith(rule) : name.equals(rule)) return true;
        }
        return false;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.deviceNames = names;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
