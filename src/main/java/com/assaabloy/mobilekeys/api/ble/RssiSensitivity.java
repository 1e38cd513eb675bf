package com.assaabloy.mobilekeys.api.ble;

/**
 * How near the phone must be to a reader for a tap: a higher sensitivity opens at a weaker
 * signal.
 */
public enum RssiSensitivity {
    NORMAL(-55),
    HIGH(-70);

    private final int tapThreshold;

    RssiSensitivity(int tapThreshold) {
        this.tapThreshold = tapThreshold;
    }

    public int getTapThreshold() {
        return tapThreshold;
    }
}
