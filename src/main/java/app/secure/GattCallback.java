package app.secure;

import android.bluetooth.BluetoothGattCallback;

/**
 * The callback a GATT session hands to the Bluetooth stack.
 */
public abstract class GattCallback extends BluetoothGattCallback {
}
