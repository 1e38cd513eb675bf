package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.le.ScanSettings;

/**
 * The trade between battery and how soon a reader is seen.
 */
public enum ScanMode {
    OPTIMIZE_POWER(ScanSettings.SCAN_MODE_BALANCED),
    OPTIMIZE_PERFORMANCE(ScanSettings.SCAN_MODE_LOW_LATENCY);

    private final int androidScanMode;

    ScanMode(int androidScanMode) {
        this.androidScanMode = androidScanMode;
    }

    public int getAndroidScanMode() {
        return androidScanMode;
    }
}
