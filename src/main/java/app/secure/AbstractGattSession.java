/*
 * Runs one Bluetooth LE GATT client session to a reader. It connects with up to three attempts,
 * picks the first service in the serviceUuids map (in its iteration order) that the device offers,
 * and optionally negotiates the MTU. It then subscribes to notifications on that service's
 * characteristic and exchanges fragments supplied by the ConnectionListener. Platform callbacks
 * arrive through the GattSessionListener methods, which drop events for other devices and report
 * every state change to the ReaderScanListener. Subclasses provide the platform calls for
 * connecting, MTU handling and connection priority.
 */
package app.secure;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.SessionState;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractGattSession implements GattSessionListener {

    /**
     * Evaluates to 517, the MTU value passed to requestMtu when negotiation is enabled.
     */
    public final static int REQUESTED_MTU = 512 + 5;

    private static final Logger LOG = LoggerFactory.getLogger(AbstractGattSession.class);
    private final static UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Counts connect calls per session; connect decrements remainingAttempts, and both retry
     * exhaustion and closeGatt reset it to this value.
     */
    private static final int MAX_CONNECT_ATTEMPTS = 3;

    private final Context context;

    private final ConnectionManager connectionManager;
    /**
     * Set by connect and cleared by closeGatt; isSameDevice compares callback addresses against
     * it.
     */
    private ReaderHandle device;
    private final ReaderScanListener stateListener;

    private GattCallback callback;

    private final GattConfig config;
    private int remainingAttempts = MAX_CONNECT_ATTEMPTS;
    /**
     * Resolved in enableNotifications and reused by writeFragment for every outgoing fragment, so
     * fragments can only be written after subscription has found it.
     */
    private BluetoothGattCharacteristic characteristic;

    /**
     * Starts CLOSED; isActive is true while this state is not final.
     */
    private SessionState state = SessionState.CLOSED;
    private BluetoothGatt gatt;
    private ConnectionListener writeQueue;

    private final GattConfig.PriorityTiming priorityTiming;

    private final Map<Integer, UuidPair> serviceUuids;
    /**
     * Key into serviceUuids of the service found during discovery; stays -1 until
     * onServicesDiscovered matches one.
     */
    private Integer serviceIndex = -1;

    public AbstractGattSession(
            Context context,
            ConnectionManager connectionManager,
            Map<Integer, UuidPair> serviceUuids,
            ReaderScanListener stateListener,
            GattConfig config,
            GattConfig.PriorityTiming priorityTiming
    ) {

        this.context = context;
        this.connectionManager = connectionManager;
        this.serviceUuids = serviceUuids;

        this.stateListener = stateListener;
        this.config = config;
        this.priorityTiming = priorityTiming;
    }

    public Context getContext() {
        return context;
    }

    public boolean isActive() {
        return !state.isFinal();
    }

    /**
     * Returns false, leaving the state untouched, when the listener refuses the device; otherwise
     * it starts an asynchronous connection and returns true, and the outcome arrives in
     * onConnectionStateChange.
     */
    public boolean connect(ReaderHandle device, ConnectionListener writeQueue) {

        final String address = device.address();

        this.writeQueue = writeQueue;

        if (writeQueue.connect(device)) {

            setState(SessionState.CONNECTING);

            BluetoothDevice bluetoothDevice = getRemoteDevice(context, address);

            callback = createGattCallback();

            // Decremented before connecting, so the value counts attempts already started: 3
            // becomes 2 on the first call and 0 on the third.
            remainingAttempts--;

            gatt = connectGatt(bluetoothDevice, callback);

            this.device = device;

            // With BEFORE_CONNECTED, priority is requested on the fresh handle right away;
            // AFTER_CONNECTED defers it to onConnected, and DISABLED requests it in neither place.
            if (priorityTiming == GattConfig.PriorityTiming.BEFORE_CONNECTED) {
                requestConnectionPriority(gatt, config.getConnectionPriority());
            }

            return true;
        }

        return false;
    }

    public GattCallback createGattCallback() {
        return new SessionGattCallback(connectionManager, this);
    }

    /**
     * Callbacks for another device or an inactive session are ignored. A successful connect
     * proceeds to discovery, and a disconnect retries while the state allows reconnecting,
     * otherwise ending the session. A connected event with a non-success status matches no branch
     * and does nothing.
     */
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        if (!isSameDevice(gatt)) {
            return;
        }

        if (!isActive()) {
            return;
        }

        if ((newState == BluetoothProfile.STATE_CONNECTED) && (status == BluetoothGatt.GATT_SUCCESS)) {
            onConnected(gatt);
            return;
        }

        if ((newState == BluetoothProfile.STATE_DISCONNECTED) && state.canReconnect()) {
            retryConnect(status);
            return;
        }

        // Do not put this in a finally block - this could cause
        // gatt.close to be called twice since the retry code already does
        // disconnect and closes the gatt.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            handleDisconnect(status);
        }
    }

    /**
     * Reports the remaining attempt count, for example 2 after the first try, before starting
     * service discovery on the callback's gatt.
     */
    private void onConnected(BluetoothGatt gatt) {

        setState(SessionState.CONNECTED);

        if (priorityTiming == GattConfig.PriorityTiming.AFTER_CONNECTED) {
            requestConnectionPriority(this.gatt, this.config.getConnectionPriority());
        }

        stateListener.onConnect(device, remainingAttempts);
        startServiceDiscovery(gatt);
    }

    private void handleDisconnect(int status) {

        // Status 0 is GATT_SUCCESS and is reported as an orderly disconnect; any other status is
        // reported as a failure, and both paths then close the gatt.
        if (status == 0) {
            stateListener.onSessionDisconnected(device, state);
        } else {
            stateListener.onSessionFailed(device, state);
        }

        setState(SessionState.DISCONNECTED);
        closeGatt();
    }

    /**
     * Trace from 3 attempts: the first connect leaves 2, and a retry leaves 1. The next retry sees
     * 1, waits 200 ms and connects again, leaving 0. One more disconnect then tears down the gatt,
     * resets the counter and throws.
     */
    private void retryConnect(int status) {

        if (remainingAttempts <= 0) {
            setState(SessionState.DISCONNECTED);
            remainingAttempts = MAX_CONNECT_ATTEMPTS;
            gatt.disconnect();
            gatt.close();
            throw new TimerException("Failed to connect after " + MAX_CONNECT_ATTEMPTS + " attempts", true);
        }

        // Device and listener are kept in locals and handed back to connect, which reopens the
        // listener through its own connect call after it was closed here.
        ReaderHandle connectingDevice = device;
        ConnectionListener connectingListener = writeQueue;

        connectingListener.close();

        gatt.disconnect();
        gatt.close();

        if (remainingAttempts == 1) {

            // Try waiting a bit for the really last attempt
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) { }
        }

        connect(connectingDevice, connectingListener);
    }

    /**
     * Returns true only when close completed without a RuntimeException, and false when there was
     * no gatt. The finally block clears all per-connection fields, closes the listener, resets the
     * attempt budget and sets CLOSED whatever happened.
     */
    public boolean closeGatt() {

        if (gatt != null) {

            boolean closedCleanly = false;

            try {

                // Attempt to reset priority to zero before proceeding disconnection
                requestConnectionPriority(gatt, GattConfig.FLAG_UNSET);

                gatt.close();

                closedCleanly = true;

            } catch (RuntimeException e) {
            } finally {

                gatt = null;
                callback = null;
                device = null;

                writeQueue.close();
                writeQueue = null;

                remainingAttempts = MAX_CONNECT_ATTEMPTS;

                setState(SessionState.CLOSED);
            }

            return closedCleanly;
        }

        return false;
    }

    /**
     * Sets DISCONNECTING after a 100 ms pause, then asks the stack to disconnect; the resulting
     * disconnect callback is handled by onConnectionStateChange.
     */
    public void requestDisconnect() {

        if (gatt != null) {
            try {
                // Wait 100ms before disconnecting
                Thread.sleep(100);

                setState(SessionState.DISCONNECTING);
                gatt.disconnect();

            } catch (RuntimeException | InterruptedException e) {
            }
        }
    }

    /**
     * False when no device is held, so callbacks arriving before connect assigns the device, or
     * after closeGatt, are dropped.
     */
    private boolean isSameDevice(BluetoothGatt gatt) {

        ReaderHandle myDevice = getDevice();
        return myDevice != null && gatt.getDevice().getAddress().equals(myDevice.address());
    }

    public ReaderHandle getDevice() {
        return device;
    }

    /**
     * Each notification is handed to the listener, which may queue a reply; the next pending
     * fragment is then sent.
     */
    public void onCharacteristicChanged(BluetoothGatt gatt, byte[] value) {

        if (!isSameDevice(gatt)) {
            return;
        }

        writeQueue.onNotificationReceived();
        writeQueue.onReceive(value);
        sendNextFragment(gatt);
    }

    public void onWriteComplete(BluetoothGatt gatt) {
        sendNextFragment(gatt);
    }

    /**
     * Does nothing once closeGatt has cleared the listener. It writes the next fragment if one is
     * pending, or switches to RECEIVE to wait for the peer.
     */
    private void sendNextFragment(BluetoothGatt gatt) {

        if (writeQueue == null) {
            return;
        }

        if (writeQueue.hasPendingFragments()) {

            byte[] txData = writeQueue.nextApdu();
            writeFragment(gatt, txData);

        } else {
            setState(SessionState.RECEIVE);
        }
    }

    private void writeFragment(BluetoothGatt gatt, byte[] fragment) {

        setState(SessionState.TRANSMIT);

        characteristic.setValue(fragment);

        // A false return means the write was not queued; the exception message carries the
        // fragment in hex.
        if (!gatt.writeCharacteristic(characteristic)) {
            throw new TimerException("Failed to write to characteristic, fragment: " + HexUtils.toHex(fragment), true);
        }
    }


    public GattConfig getConfig() {
        return config;
    }

    /**
     * A started discovery reports its result through onServicesDiscovered.
     */
    private void startServiceDiscovery(BluetoothGatt gatt) {

        if (gatt.discoverServices()) {
            setState(SessionState.DISCOVERING);
        } else {
            throw new TimerException("Start discover services failed", true);
        }
    }

    /**
     * Looks up the characteristic in the service chosen by serviceIndex and sets no-response
     * writes for later fragments. It enables local notification delivery, then writes the enable
     * value to the configuration descriptor; SUBSCRIBING is set only when that write was queued.
     */
    private void enableNotifications(BluetoothGatt gatt) throws TimerException {

        UUID characteristicUuid = currentCharacteristicUuid();

        characteristic = gatt
                .getService(currentServiceUuid())
                .getCharacteristic(characteristicUuid);

        if (characteristic == null) {
            throw new TimerException("Could not find characteristic", true);
        }

        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        if (characteristic == null) {
            throw new TimerException("Could not find notify characteristic " + characteristicUuid);
        }

        gatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);


        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        if (!gatt.writeDescriptor(descriptor)) {
            throw new TimerException("Unable to write to descriptor (subscribe to characteristic update notifications): " + CLIENT_CONFIG_DESCRIPTOR_UUID.toString());
        } else {
            setState(SessionState.SUBSCRIBING);
        }
    }

    /**
     * Every call, including one that repeats the current state, is forwarded to the listener.
     */
    public void setState(SessionState state) {
        this.state = state;
        stateListener.onSessionStateChanged(state);
    }

    private UUID currentServiceUuid() {
        return serviceUuids.get(serviceIndex).getServiceUuid();
    }

    private BluetoothDevice getRemoteDevice(Context context, final String address) {
        BluetoothManager btMan = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = btMan.getAdapter();
        return btAdapter.getRemoteDevice(address);
    }

    private UUID currentCharacteristicUuid() {
        return serviceUuids.get(serviceIndex).getCharacteristicUuid();
    }

    /**
     * Takes the first map entry whose service the device exposes and stores its key; with no match
     * it throws. After DISCOVERED it subscribes immediately only when the subclass did not start
     * an MTU request; otherwise onMtuNegotiated continues the chain.
     */
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        if (!isActive()) {
            return;
        }

        BluetoothGattService service = null;

        for (Map.Entry<Integer, UuidPair> pair : serviceUuids.entrySet()) {

            service = gatt.getService(pair.getValue().getServiceUuid());
            if (service != null) {
                serviceIndex = pair.getKey();
                break;
            }
        }

        if (service == null) {
            throw new TimerException("Discover services failed. Fail fast");
        }

        setState(SessionState.DISCOVERED);

        if (!requestMtuUpdate(gatt)) {
            enableNotifications(gatt);
        }
    }

    public abstract BluetoothGatt connectGatt(BluetoothDevice device, GattCallback callback);

    /**
     * Applies the reported MTU without checking status, then continues to subscription.
     */
    public void onMtuNegotiated(BluetoothGatt gatt, int mtu, int status) {
        applyMtu(mtu);

        setState(SessionState.MTU_UPDATED);
        enableNotifications(gatt);
    }

    public abstract void applyMtu(int mtu);

    public abstract void requestConnectionPriority(BluetoothGatt gatt, int connectionPriority);

    public abstract boolean requestMtuUpdate(BluetoothGatt gatt);

    public ConnectionListener getWriteQueue() {
        return writeQueue;
    }

    /**
     * Errors from a gatt other than the current one are ignored. The failure is reported with the
     * state after requestDisconnect, which is DISCONNECTING when a gatt was held and the request
     * went through.
     */
    @Override
    public void onGattError(BluetoothGatt gatt, TimerException error) {
        if (gatt != this.gatt) {
            return;
        }
        ReaderHandle device = this.device;
        requestDisconnect();
        stateListener.onSessionFailed(device, state);
    }
}
