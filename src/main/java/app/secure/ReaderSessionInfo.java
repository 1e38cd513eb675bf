package app.secure;

import com.assaabloy.mobilekeys.api.ble.Reader;

/**
 * One sighting of a reader, with the raw signal strength as the scan measured it.
 */
public class ReaderSessionInfo extends Reader {
    public ReaderSessionInfo(String address, int lockServiceCode, int rssi) {
        super(address, lockServiceCode, rssi);
    }
}
