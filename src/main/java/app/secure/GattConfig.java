/*
 * Settings a GATT session reads: payload, timeouts, flags, MTU negotiation, autoConnect,
 * connection priority, and PriorityTiming for when priority is requested.
 */
package app.secure;

public interface GattConfig {

    public final static int FLAG_SET = 1;
    public final static int FLAG_UNSET = 0;
    /**
     * Passed as a priority, this value makes AndroidGattSession skip the request.
     */
    public final static int FLAG_CLEAR = -1;

    public enum PriorityTiming {
        DISABLED,
        BEFORE_CONNECTED,
        AFTER_CONNECTED;

        public static PriorityTiming fromName(String name) {
            return Enum.valueOf(PriorityTiming.class, name);
        }
    }

    byte[] getEotPayload();

    int getApduTimeout();

    int getApduFragmentTimeout();

    int getConnectionTimeout();
    int getDisconnectionTimeout();

    int transportFlags();

    int physicalFlags();

    boolean shouldNegotiateMtu();

    boolean autoConnect();

    int getConnectionPriority();
}
