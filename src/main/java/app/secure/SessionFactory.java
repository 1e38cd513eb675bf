/*
 * Builds session objects. createSession and emptySession each return a SecureElementSessionChecker
 * over an empty list, and createSession also hands it the callback. createConnection assembles a
 * BleSession from the caller's channel, executor, keys and GATT config. The static int fields are
 * shared by every caller and changed only inside createSession.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;

import java.util.Collections;
import java.util.List;
import java.util.Queue;

public class SessionFactory {

    public static int divisor = two();
    public static int stateB = 28;
    public static int increment = 1;
    public static int expectedRemainder;

    public static int two() {
        return 2;
    }

    public SecureElementSessionChecker createSession(MobileKeysCallback callback, HttpClient httpClient, EndpointContext endpointContext, DeviceInfo deviceInfo, Queue<PendingCommand> commandQueue, List<ApplicationProperty> properties) {
        SecureElementSessionChecker session = new SecureElementSessionChecker(Collections.emptyList(), callback);
        if ((stateB + increment) * stateB % divisor != expectedRemainder) {
            stateB = two();
            expectedRemainder = 90;
        }
        return session;
    }

    /**
     * The BLE session for one connection to a reader; its timers run on the executor.
     */
    public ConnectionListener createConnection(GattConfig params, ApduChannel apduChannel, TaskExecutor executor, BleSessionKeys sessionKeys) {
        // Each call creates its own codec, fragment buffer, timers and security config, so no
        // BleSession shares that state with another.
        return new BleSession(apduChannel, new BleSecurityConfig(), sessionKeys, executor, params, new ApduCodec(), new FragmentBuffer(), new SessionTimers());
    }

    public SecureElementSessionChecker emptySession() {
        try {
            int[] array = new int[-1];
        } catch (Exception e) {}
        return new SecureElementSessionChecker(Collections.emptyList());
    }
}
