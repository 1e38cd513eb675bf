/*
 * Exercises ReaderConnectionControllerImpl under Robolectric with a LockReader that advertises a
 * lock service code and, when it answers, serves a GATT service that sends APDUs to the phone's
 * applet. setUp stores one ADF through a reader session and builds the controller with a tap
 * trigger and the session keys. It then installs the controller into the API and registers a
 * ReaderConnectionCallback listener that records each event as text in heard. Each test puts a
 * reader into the shadow scanner, starts foreground scanning and runs the main looper. It then
 * compares heard and the reader's recorded answers. tearDown undoes the receiver, the API and the
 * system property.
 */
package app.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.SessionState;
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.util.SeosConstants;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lockreader.LockReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** Scanning for a lock reader and opening it with a key of the Seos applet, as the app does through the API. */
@RunWith(RobolectricTestRunner.class)
public class ReaderConnectionControllerTest {
    /**
     * The code the scan configuration looks for; a reader advertising any other code is ignored
     * until setLockServiceCodes adds it.
     */
    private static final int LOCK_SERVICE_CODE = 7;
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String EXPORT_FLAGS = "robolectric.validateReceiverExportFlags";
    /**
     * Identifies the single ADF that setUp stores and that the reader's second APDU names.
     */
    private static final String OID = "06062B0601040101";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Events in arrival order, each as short text, so a test can compare the whole sequence with
     * one list.
     */
    private final List<String> heard = new ArrayList<>();
    private final ReaderConnectionCallback callback = new ReaderConnectionCallback(context);
    private BluetoothDevice device;
    private ReaderConnectionControllerImpl controller;

    @Before
    public void setUp() throws Exception {
        // As Android 14 does for the manifest's target: a receiver of the app's own broadcasts must say whether it is exported
        context.getApplicationInfo().targetSdkVersion = 34;
        // Turns on Robolectric's export-flag check, so the receiver registration below must state
        // its export flag.
        System.setProperty(EXPORT_FLAGS, "true");
        // The scan and connect permissions are granted up front, so the controller may scan and
        // connect.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        device = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(ADDRESS);
        MobileKeysProvider keys = SecureElementTestSupport.guardedKeys(context);
        ReaderSession session = keys.getMobileKeys().openReaderSession();
        // Writes one ADF holding the OID and a tag 80 entry with the label; the 00DB3FFF command
        // wraps it in a tag 61 template, and tlvData computes each length.
        session.process(ApduCommand.parseHexString("00DB3FFF" + tlvData("61" + tlvData(OID + tlv("80", "Front door")))));
        session.close();
        ScanConfiguration configuration = new ScanConfiguration.Builder(
                new OpeningTrigger[] {new TapOpeningTrigger(context)}, LOCK_SERVICE_CODE).build();
        // The executor is bound to the main looper, so the tests drive the controller's work by
        // idling that looper.
        controller = new ReaderConnectionControllerImpl(context, configuration, new TaskExecutor(Looper.getMainLooper()),
                new EventBridge(), new LockHandler(), new SessionFactory(), ((MobileKeysImpl) keys.getMobileKeys()).getSessionKeys());
        // Registered as the API's controller so that calls through the API reach this instance;
        // tests that need no API reset it with setApi(null, null).
        SecureElementTestSupport.setApi(keys, controller);
        // The listener records the string forms of the opening type and status, such as TAP or
        // SUCCESS, which the tests compare.
        callback.registerReceiver(new ReaderConnectionListener() {
            public void onReaderConnectionOpened(Reader reader, OpeningType type) { heard.add("opened " + type); }
            public void onReaderConnectionClosed(Reader reader, OpeningResult result) { heard.add("closed " + result.getOpeningStatus()); }
            public void onReaderConnectionFailed(Reader reader, OpeningType type, OpeningStatus status) { heard.add("failed " + status); }
        });
    }

    @After
    public void tearDown() {
        // Unregistering, resetting the API and clearing the property undo setUp, so tests do not
        // affect each other.
        callback.unregisterReceiver();
        SecureElementTestSupport.setApi(null, null);
        System.clearProperty(EXPORT_FLAGS);
    }

    /** The reader in range of the scanner; once connected it runs its APDUs against the phone's Seos applet. */
    private LockReader readerInRange(int code, boolean answers) {
        // Three APDUs in order: an ISO SELECT of the applet by its AID, a command carrying the
        // OID, and a get-data that asks for tag 80; the first test checks the answers at index 1
        // and 2.
        LockReader reader = new LockReader(code, List.of(
                "00A40400" + tlvData(HexUtils.toHex(SeosConstants.getSeosAppletAid())) + "00",
                "80A50400" + tlvData(OID) + "00",
                "00CB3FFF035C018000").stream().map(HexUtils::toBytes).toList());
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner())
                .addScanResult(reader.advertisement(device, -40));
        // When answers is false no interceptor is set, so the connection never completes and the
        // controller's connection timeout decides the outcome.
        if (answers) {
            shadowOf(device).setGattConnectionInterceptor(gatt -> {
                ShadowBluetoothGatt shadow = shadowOf(gatt);
                shadow.addDiscoverableService(reader.createService());
                // The reader wraps the controller's GATT callback so its own service handles the
                // exchange; notifyConnection then reports the link as up.
                shadow.setGattCallback(reader.connect(gatt, shadow.getGattCallback()));
                shadow.notifyConnection(ADDRESS);
            });
        }
        return reader;
    }

    private static void idle() {
        // Runs every task on the main looper that is already due; delayed tasks such as the
        // connection timeout need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTapOnAReaderWithTheLockServiceCodeOpensItWithTheAppletsKey() {
        LockReader reader = readerInRange(LOCK_SERVICE_CODE, true);
        controller.startForegroundScanning(new Notification());
        idle();

        assertEquals(List.of("opened TAP", "closed SUCCESS"), heard);
        // Index 1 answers the OID command with the OID and 9000; index 2 answers the get-data with
        // the stored label TLV and 9000.
        assertEquals(OID + "9000", HexUtils.toHex(reader.getAnswers().get(1)));
        assertEquals(tlv("80", "Front door") + "9000", HexUtils.toHex(reader.getAnswers().get(2)));
    }

    @Test
    public void aReaderWithAnotherCodeIsNotFoundUntilItsCodeIsSet() {
        readerInRange(8, true);
        controller.startForegroundScanning(new Notification());
        idle();
        assertTrue(heard.isEmpty());

        // Changing the codes on the live configuration makes the controller find the code-8 reader
        // without restarting the scan.
        controller.getScanConfiguration().setLockServiceCodes(8);
        idle();
        assertEquals(List.of("opened TAP", "closed SUCCESS"), heard);
    }

    @Test
    public void aReaderThatNeverAnswersTimesOut() {
        readerInRange(LOCK_SERVICE_CODE, false);
        controller.startForegroundScanning(new Notification());
        idle();
        // Advances the looper clock by exactly the configured connection timeout, so the pending
        // timeout fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(controller.getScanConfiguration().getReaderConnectionParams().getConnectionTimeout()));

        // Only the first two events are compared.
        assertEquals(List.of("opened TAP", "failed TIMED_OUT"), heard.subList(0, 2));
    }

    @Test
    public void afterStopScanningNoReaderIsOpened() {
        readerInRange(8, true);
        controller.startForegroundScanning(new Notification());
        idle();
        controller.stopScanning();
        idle();

        // After stopScanning, the same code change that opens the reader in the previous test
        // opens nothing, and ScanService has been stopped.
        controller.getScanConfiguration().setLockServiceCodes(8);
        idle();
        assertTrue(heard.isEmpty());
        assertEquals(ScanService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void scanningRunsWithoutTheApiAndToleratesEarlyOpenLateChecksAndASecondStop() {
        SecureElementTestSupport.setApi(null, null);
        controller.startForegroundScanning(new Notification());
        // open is called directly with a Reader built by hand, before the scanner has found
        // anything.
        controller.open(new Reader(ADDRESS, LOCK_SERVICE_CODE, -40), OpeningType.TAP);
        idle();
        assertTrue(controller.isScanning());
        // A session failure while CONNECTING, even with a null session, is reported to the
        // listener as BLUETOOTH_COMMUNICATION_FAILED.
        controller.onSessionFailed(null, SessionState.CONNECTING);
        idle();
        assertEquals(List.of("opened TAP", "failed BLUETOOTH_COMMUNICATION_FAILED"), heard);

        controller.stopScanning();
        // A second stop in a row is accepted, and scanning stays off.
        controller.stopScanning();
        idle();
        assertFalse(controller.isScanning());
    }

    private static String tlvData(String hex) {
        // Prefixes the hex with its byte count as one length byte, so "0A0B" becomes "020A0B";
        // counts above 255 wrap in the byte cast.
        return HexUtils.toHex((byte) (hex.length() / 2)) + hex;
    }

    private static String tlv(String tag, String text) {
        // Builds tag, length and the text bytes in hex; for example, "Front door" has 10 bytes, so
        // the result starts with 80 0A.
        return tag + tlvData(HexUtils.toHex(text.getBytes()));
    }
}
