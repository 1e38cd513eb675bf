/*
 * Adds nothing to AbstractGattSession: its constructor passes the context, connection queue,
 * service UUIDs, state listener, config and priority timing through unchanged, and subclasses
 * supply the platform GATT calls.
 */
package app.secure;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Map;

/**
 * A GATT session whose platform calls are left to a subclass.
 */
public abstract class GattSession extends AbstractGattSession {

    public GattSession(
            Context context,
            ConnectionManager connectionManager,
            Map<Integer, UuidPair> serviceUuids,
            ReaderScanListener stateListener,
            GattConfig config,
            GattConfig.PriorityTiming priorityTiming
    ) {
        super(context, connectionManager, serviceUuids, stateListener, config, priorityTiming);
    }
}
