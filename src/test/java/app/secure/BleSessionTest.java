/*
 * Robolectric tests of BleSession carrying APDUs between a BLE reader and the Seos applet.
 * FakeApplet answers the APDUs and Recorder keeps the callbacks. In the GATT tests a LockReader
 * sits behind the shadowed Bluetooth device, so an exchange runs from AndroidGattSession through
 * BleSession to the applet and back. All work is posted to a TaskExecutor on the main looper, so
 * each test idles that looper to run the exchange and its timers, then checks the end-of-transfer
 * data, the failing state or the timeout.
 */
package app.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.SessionState;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lockreader.LockReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BleSessionTest {
    /**
     * The Reader, the UUID map and the LockReader all use this service code; offering another
     * code, as one test does with 8, fails the session.
     */
    private static final int LOCK_SERVICE_CODE = 7;
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * This is the only APDU FakeApplet accepts, matched byte for byte with Arrays.equals.
     */
    private static final byte[] SELECT_SEOS = {0x00, (byte) 0xA4, 0x04, 0x00, 0x03, 0x5E, 0x05, 0x01, 0x00};
    private static final byte[] READ_DATA = {0x00, (byte) 0xB0, 0x00, 0x00, 0x00};

    /** The Seos applet as the session sees it: answers the select of its AID, refuses the rest. */
    private static class FakeApplet implements BleSessionKeys, ConnectionState {
        /**
         * Set by initSession and cleared by release, so tests can see whether the session let go
         * of the applet.
         */
        boolean open;

        public String getSessionId() { return null; }
        /**
         * Returns itself, so every copy shares the open flag.
         */
        public ConnectionState copy() { return this; }
        public byte[] initSession() { open = true; return null; }
        public boolean needsReopen() { return false; }
        public void release() { open = false; }
        public boolean isSessionOpen() { return open; }
        public int getFlags() { return 0; }
        public byte[] transceive(byte[] apdu) {
            return Arrays.equals(apdu, SELECT_SEOS) ? new byte[] {0x6F, 0x00, (byte) 0x90, 0x00} : new byte[] {0x6A, (byte) 0x82};
        }
    }

    private static class Recorder implements ApduChannel, ReaderScanListener {
        final List<SessionState> states = new ArrayList<>();
        /**
         * Only the last timeout, end-of-transfer data and failing state are kept, while states
         * keeps every change in order.
         */
        TimeoutReason timeout;
        byte[] eot;
        SessionState failedIn;

        public void onTimeout(TimeoutReason reason, long time) { timeout = reason; }
        public void onFragmentReceived(byte[] fragment) { }
        public void onSendingFragment(byte[] fragment) { }
        public void onEotReceived(byte[] data) { eot = data; }
        public boolean onConnect(ReaderHandle readerHandle, int statusCode) { return true; }
        public void onSessionDisconnected(ReaderHandle readerHandle, SessionState state) { }
        public void onSessionFailed(ReaderHandle readerHandle, SessionState state) { failedIn = state; }
        public void onSessionStateChanged(SessionState state) { states.add(state); }
    }

    private final Recorder recorder = new Recorder();
    private final FakeApplet applet = new FakeApplet();
    /**
     * Bound to the main looper, so idle and idleFor on that looper run the session's posted tasks
     * and timers.
     */
    private final TaskExecutor queue = new TaskExecutor(Looper.getMainLooper());
    private final Reader reader = new Reader(ADDRESS, LOCK_SERVICE_CODE, -40);
    private final GattConfig params = new ReaderConnectionParams();
    private BleSession session;

    @Before
    public void setUp() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        session = new BleSession(recorder, new BleSecurityConfig(), applet, queue, params, new ApduCodec(), new FragmentBuffer(), new SessionTimers());
    }

    /** Puts the reader stand-in behind the shadowed device, offering the given service. */
    private AndroidGattSession gattSessionWith(LockReader lockReader, int offeredCode) {
        BluetoothDevice device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(ADDRESS);
        // The interceptor runs when the session opens its GATT connection: it adds the service,
        // lets lockReader wrap the callback so that it sees the traffic, and reports the link as
        // connected.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            // The service comes from a separate LockReader built with offeredCode, so the offered
            // service can differ from the code lockReader itself was built with.
            shadow.addDiscoverableService(new LockReader(offeredCode, List.of()).createService());
            shadow.setGattCallback(lockReader.connect(gatt, shadow.getGattCallback()));
            shadow.notifyConnection(ADDRESS);
        });
        // Only LOCK_SERVICE_CODE has UUIDs in this map, so a service offered under any other code
        // has none here.
        Map<Integer, UuidPair> uuids = Map.of(LOCK_SERVICE_CODE, ScanConfiguration.uuidsOf(LOCK_SERVICE_CODE));
        return new AndroidGattSession(RuntimeEnvironment.getApplication(), queue, uuids, recorder, params, GattConfig.PriorityTiming.AFTER_CONNECTED);
    }

    @Test
    public void theReadersApdusRunAgainstTheAppletOverGatt() {
        LockReader lockReader = new LockReader(LOCK_SERVICE_CODE, List.of(SELECT_SEOS));
        AndroidGattSession gatt = gattSessionWith(lockReader, LOCK_SERVICE_CODE);

        assertTrue(gatt.connect(reader, session));
        shadowOf(Looper.getMainLooper()).idle();

        // The first answer is the applet's reply to SELECT_SEOS, and the end-of-transfer data is
        // the single SUCCESS code byte.
        assertArrayEquals(new byte[] {0x6F, 0x00, (byte) 0x90, 0x00}, lockReader.getAnswers().get(0));
        assertArrayEquals(new byte[] {(byte) OpeningStatus.SUCCESS.getCode()}, recorder.eot);
        // containsAll checks only membership, not the order of the states.
        assertTrue(recorder.states.containsAll(List.of(SessionState.CONNECTED, SessionState.MTU_UPDATED, SessionState.SUBSCRIBING, SessionState.TRANSMIT)));
        assertNull(recorder.timeout);
    }

    @Test
    public void aRefusedApduEndsWithTheReadersFailureStatus() {
        LockReader lockReader = new LockReader(LOCK_SERVICE_CODE, List.of(SELECT_SEOS, READ_DATA));
        gattSessionWith(lockReader, LOCK_SERVICE_CODE).connect(reader, session);
        shadowOf(Looper.getMainLooper()).idle();

        // The refused READ_DATA is still answered, so both APDUs have answers; the end-of-transfer
        // data is the READER_FAILURE code followed by the refused answer's two bytes, 6A 82.
        assertEquals(2, lockReader.getAnswers().size());
        assertArrayEquals(new byte[] {(byte) OpeningStatus.READER_FAILURE.getCode(), 0x6A, (byte) 0x82}, recorder.eot);
    }

    @Test
    public void aReaderWithoutTheLockServiceFailsTheSession() {
        // The reader offers service 8 while the session looks for 7, so the session fails while
        // disconnecting and no end-of-transfer data arrives.
        AndroidGattSession gatt = gattSessionWith(new LockReader(LOCK_SERVICE_CODE, List.of()), 8);
        gatt.connect(reader, session);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SessionState.DISCONNECTING, recorder.failedIn);
        assertNull(recorder.eot);
    }

    @Test
    public void aLinkThatDropsOnEveryAttemptFailsTheSessionAndClosesItsGatt() {
        List<BluetoothGatt> attempts = new ArrayList<>();
        BluetoothDevice device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            attempts.add(gatt);
            // Every attempt drops at once with status 133; three attempts mean two retries, and
            // the last attempt's GATT must end closed.
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        });
        Map<Integer, UuidPair> uuids = Map.of(LOCK_SERVICE_CODE, ScanConfiguration.uuidsOf(LOCK_SERVICE_CODE));
        new AndroidGattSession(RuntimeEnvironment.getApplication(), queue, uuids, recorder, params, GattConfig.PriorityTiming.AFTER_CONNECTED)
                .connect(reader, session);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, attempts.size());
        assertEquals(SessionState.DISCONNECTING, recorder.failedIn);
        assertTrue(shadowOf(attempts.get(2)).isClosed());
    }

    @Test
    public void aReaderThatNeverSpeaksTimesOutTheConnection() {
        session.connect(reader);
        // session.connect runs with no GATT link behind it, so nothing answers, and idling exactly
        // the connection timeout fires the CONNECTION timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(params.getConnectionTimeout()));

        assertEquals(TimeoutReason.CONNECTION, recorder.timeout);
        assertFalse(session.isConnected());
    }

    @Test
    public void anApduThatStopsHalfwayTimesOutOnTheFragmentTimer() {
        session.connect(reader);
        session.onNotificationReceived();
        // Only the first fragment split from a 40-byte message arrives, so after the fragment
        // timeout the session times out and releases the applet.
        session.onReceive(new BleSecurityConfig().split(new byte[40]).get(0).toBytes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(params.getApduFragmentTimeout()));

        assertEquals(TimeoutReason.FRAGMENT, recorder.timeout);
        assertFalse(applet.isSessionOpen());
    }
}
