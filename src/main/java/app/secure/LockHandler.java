package app.secure;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Map;

/**
 * Makes the GATT session that connects to the readers. Its Bluetooth callbacks run on the given
 * queue.
 */
public class LockHandler {
    public AbstractGattSession createGattSession(Context context, TaskExecutor executor, Map<Integer, UuidPair> serviceUuids,
                                             ReaderScanListener listener, GattConfig config, ConnectionManager queue) {
        return new AndroidGattSession(context, queue, serviceUuids, listener, config, GattConfig.PriorityTiming.AFTER_CONNECTED);
    }
}
