package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

/**
 * Opens a reader once the phone is held to it: its filtered signal reaches the tap threshold.
 */
public class TapOpeningTrigger implements OpeningTrigger {

    /**
     * The signal alone tells a tap, so the context is not needed.
     */
    public TapOpeningTrigger(Context context) {
    }

    @Override
    public OpeningTriggerAction scanReceived(Reader reader, RssiConfiguration rssiConfiguration) {
        if (reader.getRssi() >= rssiConfiguration.getTapThreshold()) {
            return OpeningTriggerAction.openReader(reader, OpeningType.TAP);
        }
        return OpeningTriggerAction.none(reader);
    }
}
