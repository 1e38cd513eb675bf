package app.secure;

/**
 * One sighting of a reader: its address, the lock service code it advertised and the raw signal
 * strength.
 */
public class ReaderSessionInfo {
    private final String address;
    private final int lockServiceCode;
    private final int rssi;

    public ReaderSessionInfo(String address, int lockServiceCode, int rssi) {
        this.address = address;
        this.lockServiceCode = lockServiceCode;
        this.rssi = rssi;
    }

    public String getAddress() {
        return address;
    }

    public int getLockServiceCode() {
        return lockServiceCode;
    }

    public int getRssi() {
        return rssi;
    }
}
