package com.assaabloy.mobilekeys.api.ble;

import app.secure.ReaderHandle;

/**
 * A reader seen by the scan: its address, the lock service code it advertises and its signal
 * strength (filtered) at the last sighting.
 */
public class Reader implements ReaderHandle {
    private final String address;
    private final int lockServiceCode;
    private final int rssi;

    public Reader(String address, int lockServiceCode, int rssi) {
        this.address = address;
        this.lockServiceCode = lockServiceCode;
        this.rssi = rssi;
    }

    @Override
    public String address() {
        return address;
    }

    public int getLockServiceCode() {
        return lockServiceCode;
    }

    public int getRssi() {
        return rssi;
    }
}
