package com.assaabloy.mobilekeys.api.ble;

/**
 * How strong a reader's filtered signal must be for a tap, and how readings are filtered.
 */
public class RssiConfiguration {
    private final int tapThreshold;
    private final SignalFilterCreator signalFilterCreator;

    public RssiConfiguration(int tapThreshold, SignalFilterCreator signalFilterCreator) {
        this.tapThreshold = tapThreshold;
        this.signalFilterCreator = signalFilterCreator;
    }

    /**
     * In dBm.
     */
    public int getTapThreshold() {
        return tapThreshold;
    }

    public SignalFilterCreator getSignalFilterCreator() {
        return signalFilterCreator;
    }
}
