/*
 * Exercises a SeosSessionManager over an emulated secure element with its applets installed. Keys
 * are written either by offline put-ADF scripts or by a local CredentialServer, then read back
 * with MobileKeyLister and used by OtpGenerator. The setUp and update helpers follow the server
 * protocol, running AKE APDUs through a reader session and acknowledging each command. The
 * remaining tests cover the codecs and the APDU log formatter without the element. Each test gets
 * a new element from openSecureElement, so keys never carry over between tests.
 */
package app.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;

import credentialserver.CredentialServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javacard.framework.ISOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Seos sessions on the emulated secure element: keys, OTP, offline scripts and server commands. */
@RunWith(RobolectricTestRunner.class)
public class SeosSessionsTest {
    /**
     * The invitation code that the CredentialServer is started with and that setUp puts in the
     * setup path.
     */
    private static final String CODE = "4ABC-DEFG-HJKL-MNPQ";
    // RFC 4226 appendix D: the secret "12345678901234567890"
    private static final String OTP_SECRET = "3132333435363738393031323334353637383930";

    private SeosSessionManager manager;

    @Before
    public void openSecureElement() {
        SecureElementConnection connection = SecureElementTestSupport.openConnection();
        // The connection is handed to the manager closed, so the manager starts with the element
        // not open.
        connection.close();
        manager = new SeosSessionManager(connection);
    }

    @Test
    public void keysWrittenByAnOfflineScriptAreListedWithTheirMetadata() throws Exception {
        MobileKeyLister lister = new MobileKeyLister(manager);
        assertTrue(lister.listKeys().isEmpty());

        // Each putAdf wraps one ADF in a put command, and the runner returns one response per
        // APDU, in order.
        List<String> answers = manager.runOfflineScript(ApduBatch.fromApdus(Arrays.asList(
                putAdf("01", "Front door", "Example Corp", "67748580", "6B359B00", ""),
                putAdf("02", "Garage", "Other Corp", "6B359B00", "67748580", "")))).getResponseApdus();
        assertEquals(Arrays.asList("9000", "9000"), answers);

        List<MobileKey> keys = lister.listKeys();
        assertEquals(2, keys.size());
        assertEquals("Front door", keys.get(0).getLabel());
        assertEquals("Example Corp", keys.get(0).getIssuer());
        assertEquals(1735689600000L, keys.get(0).getBeginDate().getTimeInMillis());
        // The lister reports dates in milliseconds. The first key's end and the second key's begin
        // use the same field bytes, 6B359B00, so they must come out as the same value.
        assertEquals(1798675200000L, keys.get(0).getEndDate().getTimeInMillis());
        assertEquals("Garage", keys.get(1).getLabel());
        assertEquals("Other Corp", keys.get(1).getIssuer());
        assertEquals(1798675200000L, keys.get(1).getBeginDate().getTimeInMillis());
    }

    @Test
    public void otpValueAndCounterMoveOnWithEachOtp() throws Exception {
        manager.runOfflineScript(ApduBatch.fromApdus(Arrays.asList(
                putAdf("01", "Otp", "Example Corp", "67748580", "6B359B00", tlv("84", OTP_SECRET)),
                putAdf("02", "No otp", "Example Corp", "67748580", "6B359B00", ""))));
        List<MobileKey> keys = new MobileKeyLister(manager).listKeys();
        OtpGenerator generator = new OtpGenerator(manager, keys.get(0));

        // The counter starts at 0 for a new secret, and each generateOtp uses it and then advances
        // it, so two calls leave 2. The expected codes are the RFC 4226 values for counters 0 and
        // 1.
        assertEquals(0, generator.readOtpCounter());
        assertEquals("755224", generator.generateOtp());
        assertEquals("287082", generator.generateOtp());
        assertEquals(2, generator.readOtpCounter());

        try {
            // The second key was written without a tag-84 secret, so the applet refuses with a
            // security status error instead of producing a code.
            new OtpGenerator(manager, keys.get(1)).generateOtp();
            fail("an OTP without a secret");
        } catch (SecureElementException e) {
            assertEquals(StatusWord.SECURITY_STATUS_NOT_SATISFIED, e.getStatusWord());
        }

        // A key removed since it was listed fails to open its session, and leaves the element free.
        manager.runOfflineScript(ApduBatch.fromApdus(Arrays.asList("80E4000008" + "06062B0601040102")));
        try {
            new OtpGenerator(manager, keys.get(1)).generateOtp();
            fail("an OTP of a removed key");
        } catch (SessionException e) {
            // One key remains, which shows the removal took only the second key.
            assertEquals(1, new MobileKeyLister(manager).listKeys().size());
        }
    }

    @Test
    public void setupStoresEndpointDataAndUpdatesIssueAndRevokeKeys() throws Exception {
        // Two keys are offered to this device; revokeKey later withdraws one, and the next update
        // must delete it from the element.
        CredentialServer server = new CredentialServer(0, CODE, Arrays.asList(
                new CredentialServer.Key("Front door", "Example Corp", "2025-01-01", "2026-12-31"),
                new CredentialServer.Key("Garage", "Example Corp", "2025-01-01", "2026-12-31")));
        server.start();
        try {
            DeviceInfo device = new DeviceInfo(RuntimeEnvironment.getApplication());
            // setUp sends this session's token, and EndpointInfoFetcher is given the same device,
            // so the session is started before either runs.
            device.startSession();
            setUp(server.url(), device.getSessionToken());
            EndpointInfo info = new EndpointInfoFetcher(manager, device,
                    new TransportEnvironment(server.url(), "Custom", null)).fetch();
            assertEquals("1", info.getSeosId());
            assertEquals("endpoint-1", info.getEndpointId());

            update(server.url(), device);
            assertEquals(Arrays.asList("Front door", "Garage"), labels());
            // Checks that the second issued key's end date reaches the listed metadata in
            // milliseconds.
            assertEquals(1798675200000L, new MobileKeyLister(manager).listKeys().get(1).getEndDate().getTimeInMillis());
            server.revokeKey("Garage");
            update(server.url(), device);
            assertEquals(Arrays.asList("Front door"), labels());
        } finally {
            server.stop();
        }
    }

    @Test
    public void berTlvHeadersRoundTripAndMalformedLengthsAreRefused() {
        byte[] buffer = new byte[4];
        // Tag 5F20 takes two bytes, and a length of 200 needs the long form 81 C8 because it
        // exceeds 127, which gives a 4-byte header.
        assertEquals(4, BerTlvCodec.writeBerLength(buffer, (short) 0, (short) 0x5F20, (short) 200));
        assertEquals("5F2081C8", HexUtils.toHex(buffer));
        assertEquals(0x5F20, BerTlvCodec.readTagNumber(buffer, (short) 0));
        assertEquals(4, BerTlvCodec.getHeaderLength(buffer, (short) 0));
        assertEquals(200, BerTlvCodec.readBerValueLength(buffer, (short) 0));
        // readBerLength counts header plus value, 4 + 200 = 204, while readBerValueLength gives
        // the value alone.
        assertEquals(204, BerTlvCodec.readBerLength(buffer, (short) 0));

        try {
            // After tag 80, the length byte 85 announces five length bytes, which the codec
            // refuses with reason 0x6A80.
            BerTlvCodec.readBerLength(HexUtils.toBytes("808500000000"), (short) 0);
            fail("five length bytes");
        } catch (ISOException e) {
            assertEquals(0x6A80, e.getReason());
        }
    }

    @Test
    public void twoByteRangeRoundTripsItsCodePoints() {
        TwoByteRange codec = new TwoByteRange();
        // Each supported tag maps to an offset and back unchanged; 127 and 2048 are outside what
        // the codec supports.
        for (int tag : new int[]{0, 128, 2047}) {
            assertTrue(codec.isSupported(tag));
            assertEquals(tag, codec.getCodePoint(codec.getOffset(tag)));
        }
        assertFalse(codec.isSupported(127));
        assertFalse(codec.isSupported(2048));
    }

    @Test
    public void apduLogLinesNameTheCommandsAndStatusWords() {
        assertEquals("List ADF including metadata", ApduLogFormatter.describeCommand(HexUtils.toBytes("80A6000100")));
        assertEquals("Remove ADF with OID: 1.3.6.1.4.1.1",
                ApduLogFormatter.describeCommand(HexUtils.toBytes("80E4000008" + "06062B0601040101")));
        assertEquals("Referenced Data Not Found (6A88)", ApduLogFormatter.describeResponse(HexUtils.toBytes("6A88")));
        // The last two bytes are the status word, so only 0102 counts as payload.
        assertEquals("OK (9000) (payload: 2 bytes)", ApduLogFormatter.describeResponse(HexUtils.toBytes("01029000")));
    }

    /** The server's setup as SetupSessionTask runs it: AKE APDUs through a reader session, then OK. */
    private void setUp(String url, String token) throws Exception {
        HttpClient client = new DefaultHttpClient(url);
        HttpResponse response = client.sendRequest(SecureRequests.setupPath(CODE),
                "{\"ACCESS_TOKEN\":\"" + token + "\"}", HttpClient.HttpMethod.POST);
        // Each acknowledgment's response may carry the next command, so the loop ends only when
        // the server has no further request.
        while (response.hasNextRequest()) {
            SetupCommand command = CommandParser.parse(response.getBody());
            // Only AKE commands touch the element; any other command is acknowledged without
            // running anything.
            if (command instanceof AkeCommand) {
                // A new reader session on the Seos applet is opened for each AKE command and
                // closed before the acknowledgment is sent; every APDU must return a valid status.
                ReaderSession session = manager.openReaderSession(manager.getAppletAid(), false);
                for (String apdu : ((AkeCommand) command).getCommands()) {
                    assertTrue(session.process(ApduCommand.parseHexString(apdu)).isValidStatus());
                }
                session.close();
            }
            response = client.sendRequest(SecureRequests.setupAckUrl(url, SecureRequests.setupPath(CODE), command.getCommandId(), token),
                    "{\"commandStatus\":\"OK\"}", HttpClient.HttpMethod.PUT);
        }
    }

    private void update(String url, DeviceInfo device) {
        // Runs the update command task against the server through the same manager; a failed
        // result fails the test.
        assertTrue(new ServerCommandTask(SecureRequests.UPDATE_PATH, "app", "device", device, new DefaultHttpClient(url),
                manager, null, new NoOpCallback()).execute().isSuccessful());
    }

    private List<String> labels() throws Exception {
        List<String> labels = new ArrayList<>();
        for (MobileKey key : new MobileKeyLister(manager).listKeys()) {
            labels.add(key.getLabel());
        }
        return labels;
    }

    private static String putAdf(String oid, String label, String issuer, String begin, String end, String more) {
        // Builds a tag-61 ADF holding the OID (2B06010401 plus the one-byte oid), label, issuer,
        // begin and end, then any extra TLVs. For oid 01 the OID TLV is 06062B0601040101.
        String adf = tlv("61", tlv("06", "2B06010401" + oid) + tlv("80", HexUtils.toHex(label.getBytes()))
                + tlv("81", HexUtils.toHex(issuer.getBytes())) + tlv("82", begin) + tlv("83", end) + more);
        // The length byte is the ADF's byte count, which is half its hex length.
        return "00DB3FFF" + HexUtils.toHex((byte) (adf.length() / 2)) + adf;
    }

    private static String tlv(String tag, String value) {
        // Writes a one-byte length equal to half the hex length; every value built in this file
        // fits in a single byte.
        return tag + HexUtils.toHex((byte) (value.length() / 2)) + value;
    }
}
