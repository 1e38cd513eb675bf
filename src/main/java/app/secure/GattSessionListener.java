/*
 * Declares the callbacks a session receives from the GATT stack: connection state, service
 * discovery, MTU negotiation, incoming characteristic values and write completion, plus errors
 * carried as TimerException.
 */
package app.secure;

import android.bluetooth.BluetoothGatt;

/**
 * The GATT events a session handles, on its own queue.
 */
public interface GattSessionListener {
    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    void onServicesDiscovered(BluetoothGatt gatt, int status);

    void onMtuNegotiated(BluetoothGatt gatt, int mtu, int status);

    void onCharacteristicChanged(BluetoothGatt gatt, byte[] value);

    void onWriteComplete(BluetoothGatt gatt);

    void onGattError(BluetoothGatt gatt, TimerException error);
}
