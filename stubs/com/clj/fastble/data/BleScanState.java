package com.clj.fastble.data;

/**
 * Stand-in for the FastBle library: whether a scan runs.
 */
public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
