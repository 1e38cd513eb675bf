/*
 * Supplies fixed GATT settings for reader sessions: the end-of-transmission answer, four timeouts,
 * LE transport on the 1M PHY, MTU negotiation, a direct rather than automatic connection and high
 * connection priority. Every getter returns a constant, so each call gives the same value.
 */
package app.secure;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * The connection settings used with every reader.
 */
public class ReaderConnectionParams implements GattConfig {
    /** The answer to a reader's end of transmission: all received. */
    private static final byte[] EOT_PAYLOAD = {0x00};

    @Override
    public byte[] getEotPayload() {
        // Hands out a copy, so a caller that writes into the returned array cannot change the
        // shared constant.
        return EOT_PAYLOAD.clone();
    }

    @Override
    public int getApduTimeout() {
        return 3000;
    }

    @Override
    public int getApduFragmentTimeout() {
        return 1000;
    }

    @Override
    public int getConnectionTimeout() {
        return 5000;
    }

    @Override
    public int getDisconnectionTimeout() {
        return 1000;
    }

    @Override
    public int transportFlags() {
        return BluetoothDevice.TRANSPORT_LE;
    }

    @Override
    public int physicalFlags() {
        return BluetoothDevice.PHY_LE_1M_MASK;
    }

    @Override
    public boolean shouldNegotiateMtu() {
        return true;
    }

    @Override
    public boolean autoConnect() {
        return false;
    }

    @Override
    public int getConnectionPriority() {
        return BluetoothGatt.CONNECTION_PRIORITY_HIGH;
    }
}
