package com.assaabloy.mobilekeys.api.ble;

/**
 * Decides from a reader's latest sighting whether to open it.
 */
public interface OpeningTrigger {
    OpeningTriggerAction scanReceived(Reader reader, RssiConfiguration rssiConfiguration);
}
