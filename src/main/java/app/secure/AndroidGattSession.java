/*
 * Supplies the Android platform calls behind the session hooks. It opens the connection using the
 * config's autoConnect flag and requests an MTU of 517 only when the config enables negotiation.
 * It forwards the negotiated MTU to the write queue and requests connection priority unless given
 * FLAG_CLEAR.
 */
package app.secure;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;

import com.assaabloy.mobilekeys.api.ble.SessionState;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AndroidGattSession extends GattSession {

    private static final Logger LOG = LoggerFactory.getLogger(AndroidGattSession.class);

    public AndroidGattSession(
            Context context,
            ConnectionManager connectionManager,
            Map<Integer, UuidPair> serviceUuids,
            ReaderScanListener stateListener,
            GattConfig config,
            GattConfig.PriorityTiming priorityTiming
    ) {
        super(
                context,
                connectionManager,
                serviceUuids,
                stateListener,
                config,
                priorityTiming
        );
    }

    @Override
    public BluetoothGatt connectGatt(BluetoothDevice device, GattCallback callback) {
        return device.connectGatt(getContext(), getConfig().autoConnect(), callback);
    }

    /**
     * REQUESTING_MTU_UPDATE is set before the request, even if requestMtu then returns false. A
     * false result also comes back when negotiation is disabled.
     */
    @Override
    public boolean requestMtuUpdate(BluetoothGatt gatt) {
        if (getConfig().shouldNegotiateMtu()) {
            setState(SessionState.REQUESTING_MTU_UPDATE);
            return gatt.requestMtu(AbstractGattSession.REQUESTED_MTU);
        } else {
            return false;
        }
    }

    @Override
    public void applyMtu(int mtu) {
        // Uses the write queue held at callback time to take the new MTU.
        getWriteQueue().onMtuChanged(mtu);
    }

    @Override
    public void requestConnectionPriority(BluetoothGatt gatt, int connectionPriority) {
        // Only FLAG_CLEAR (-1) skips the request; any other value, including FLAG_UNSET (0), sets
        // REQUEST_CONNECTION_PRIORITY and goes to the platform.
        if (connectionPriority != GattConfig.FLAG_CLEAR) {
            setState(SessionState.REQUEST_CONNECTION_PRIORITY);
            gatt.requestConnectionPriority(connectionPriority);
        }
    }
}
