package com.assaabloy.mobilekeys.api.ble;

/**
 * The steps of one GATT session with a reader.
 */
public enum SessionState {
    CONNECTING,
    CONNECTED,
    REQUEST_CONNECTION_PRIORITY,
    DISCOVERING,
    DISCOVERED,
    REQUESTING_MTU_UPDATE,
    MTU_UPDATED,
    SUBSCRIBING,
    TRANSMIT,
    RECEIVE,
    DISCONNECTING,
    DISCONNECTED,
    TIMEOUT,
    CLOSED;

    /**
     * A final state ends the session: no callback of the old link is handled after it.
     */
    public boolean isFinal() {
        return this == DISCONNECTED || this == TIMEOUT || this == CLOSED;
    }

    /**
     * Only a link that drops while it is being set up is connected again.
     */
    public boolean canReconnect() {
        return this == CONNECTING;
    }
}
