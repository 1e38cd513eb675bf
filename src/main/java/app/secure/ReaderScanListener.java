package app.secure;

import com.assaabloy.mobilekeys.api.ble.SessionState;

/**
 * Hears how a GATT session with a reader goes.
 */
public interface ReaderScanListener {
    boolean onConnect(ReaderHandle readerHandle, int statusCode);

    void onSessionDisconnected(ReaderHandle readerHandle, SessionState state);

    void onSessionFailed(ReaderHandle readerHandle, SessionState state);

    void onSessionStateChanged(SessionState state);
}
