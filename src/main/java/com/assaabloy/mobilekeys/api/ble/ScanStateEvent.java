/*
 * Carries one flag, true from scanningStarted and false from scanningStopped; the private
 * constructor leaves these two factories as the only way to build one.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * Posted when reader scanning starts or stops.
 */
public class ScanStateEvent {
    private final boolean scanning;

    private ScanStateEvent(boolean scanning) {
        this.scanning = scanning;
    }

    public static ScanStateEvent scanningStarted() {
        return new ScanStateEvent(true);
    }

    public static ScanStateEvent scanningStopped() {
        return new ScanStateEvent(false);
    }

    public boolean isScanning() {
        return scanning;
    }
}
