/*
 * Session callbacks for state changes, device connection events and close, plus a per-device
 * connection listener.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.ble.SessionState;

public interface BleSessionCallbacks {
    void onStateChanged(SessionState state);

    void onDeviceDisconnected();

    void onDeviceConnected(BleDevice gatewayDevice);

    ConnectionListener prepareResponse(BleDevice device);

    void onSessionClosed();
}
