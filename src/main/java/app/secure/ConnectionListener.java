package app.secure;

import com.assaabloy.mobilekeys.api.ble.Device;

/**
 * The fragment exchange of one GATT session: what comes in and what goes out next.
 */
public interface ConnectionListener {
    /**
     * False refuses the device.
     */
    boolean connect(Device device);

    void close();

    byte[] nextApdu();

    void onReceive(byte[] bytes);

    void onMtuChanged(int mtu);

    /**
     * A notification came from the reader, so the link is up.
     */
    void onNotificationReceived();

    boolean isConnected();

    /**
     * True while fragments remain to be sent.
     */
    boolean hasPendingFragments();
}
