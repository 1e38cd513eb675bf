package com.assaabloy.mobilekeys.api;

import android.app.Notification;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

/**
 * Scans for readers and opens them as the opening triggers decide. Outcomes reach the app through
 * a ReaderConnectionCallback.
 */
public interface ReaderConnectionController {
    /**
     * The configuration the next scan uses; changing its lock service codes also updates a
     * running scan.
     */
    ScanConfiguration getScanConfiguration();

    /**
     * Scans while the app stays in the foreground, showing the given notification.
     */
    void startForegroundScanning(Notification notification);

    void stopScanning();
}
