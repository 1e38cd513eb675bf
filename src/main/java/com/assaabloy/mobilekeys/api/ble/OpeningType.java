package com.assaabloy.mobilekeys.api.ble;

/**
 * What made the app open a reader.
 */
public enum OpeningType {
    /** The phone was held to the reader. */
    TAP
}
