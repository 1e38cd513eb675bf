/*
 * Forwards GATT callbacks from the thread Bluetooth calls them on onto the ConnectionManager
 * queue, so the session handles each event on the queue in post order. Every callback goes through
 * handle, which runs the session call inside a try block that turns a TimerException into
 * onGattError for the same gatt.
 */
package app.secure;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Moves each Bluetooth callback onto the session's queue. A TimerException thrown while handling
 * one becomes the session's GATT error.
 */
public class SessionGattCallback extends GattCallback {
    private final ConnectionManager queue;
    private final GattSessionListener session;

    public SessionGattCallback(ConnectionManager queue, GattSessionListener session) {
        this.queue = queue;
        this.session = session;
    }

    private void handle(final BluetoothGatt gatt, final Runnable event) {
        queue.post(() -> {
            try {
                event.run();
            } catch (TimerException e) {
                session.onGattError(gatt, e);
            }
        });
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        handle(gatt, () -> session.onConnectionStateChange(gatt, status, newState));
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        handle(gatt, () -> session.onServicesDiscovered(gatt, status));
    }

    @Override
    public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
        handle(gatt, () -> session.onMtuNegotiated(gatt, mtu, status));
    }

    /**
     * The value is copied at once: the characteristic may change before the queue runs.
     */
    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Without the copy, the queued event could read bytes of a later notification.
        final byte[] value = characteristic.getValue().clone();
        handle(gatt, () -> session.onCharacteristicChanged(gatt, value));
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The characteristic and status are not passed on, so the session learns only that a write
        // finished.
        handle(gatt, () -> session.onWriteComplete(gatt));
    }
}
