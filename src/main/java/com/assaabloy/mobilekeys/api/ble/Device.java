package com.assaabloy.mobilekeys.api.ble;

/**
 * A Bluetooth peer, known by its address.
 */
public interface Device {
    String address();
}
