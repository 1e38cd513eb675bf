/*
 * Runs the file-system VaultApplet and the CryptoApplet on an emulated card held by CardReader,
 * sending APDUs as hex strings and comparing the hex answers, status words included. Before each
 * test installApplets sets up a fresh card: first the vault with its key and page layout, then the
 * crypto applet, which is also selected. The tests store ADFs built from an OID, metadata TLVs and
 * an OTP secret. They then list, select, read, remove and move them through vault pages, and check
 * the ISO 7816 status word returned for each refused command.
 */
package app.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.util.SeosConstants;

import java.util.Arrays;

import javacard.framework.AID;
import javacard.framework.ISOException;

import org.junit.Before;
import org.junit.Test;

/** The file-system applet and the Seos applet on the emulated card, driven through CardReader. */
public class SecureElementAppletsTest {
    /**
     * Both AIDs come from SeosConstants as bytes and are kept as hex for building commands.
     */
    private static final String FS_AID = HexUtils.toHex(SeosConstants.getSeosFileSystemAppletAid());
    private static final String SEOS_AID = HexUtils.toHex(SeosConstants.getSeosAppletAid());
    private static final String OID = "06052B0601040A";
    private static final String OTHER_OID = "06052B0601040B";
    // RFC 4226 appendix D: the secret "12345678901234567890"
    private static final String OTP_SECRET = "8414" + "3132333435363738393031323334353637383930";
    /**
     * Four metadata TLVs with tags 80 to 83; the get-data test reads tag 81 back.
     */
    private static final String METADATA = "80044B657931" + "8103414343" + "820400000001" + "830400000002";
    /**
     * An ADF is a tag 61 template holding the OID, the metadata and the tag 84 OTP secret, with a
     * one-byte length computed by hexLength.
     */
    private static final String ADF = "61" + hexLength(OID + METADATA + OTP_SECRET) + OID + METADATA + OTP_SECRET;

    private CardReader reader;
    private VaultApplet fileSystem;

    @Before
    public void installApplets() {
        reader = new CardReader();
        fileSystem = installFileSystem(reader);
        fileSystem.setKey(new byte[16], (short) 0);
        AID seos = reader.installApplet(aid(SEOS_AID), CryptoApplet::createApplet, new byte[0], (short) 0, (byte) 0);
        assertTrue(reader.getApplet(seos) instanceof CryptoApplet);
        // 9000 is the ISO 7816 success word; selecting here lets every test send commands to the
        // crypto applet straight away.
        assertEquals("9000", HexUtils.toHex(reader.selectApplet(seos).getBytes()));
    }

    /** The install parameters carry the AID that the applet registers under, and its page count. */
    private static VaultApplet installFileSystem(AppletManager manager) {
        // For an AID of n bytes the parameters come to n + 6 bytes: the length byte, the AID and
        // the five trailing bytes.
        byte[] params = HexUtils.toBytes(HexUtils.toHex((byte) (FS_AID.length() / 2)) + FS_AID + "0100020004");
        // The call passes the crypto applet's AID, yet the returned AID must equal the one in the
        // parameters.
        AID aid = manager.installApplet(aid(SEOS_AID), VaultApplet::install, params, (short) 0, (byte) params.length);
        assertTrue(aid(FS_AID).equals(aid));
        return (VaultApplet) manager.getApplet(aid);
    }

    @Test
    public void fileSystemKeepsPagesEncryptedAndReadsThemBackInASession() {
        byte[] plain = HexUtils.toBytes("00112233445566778899AABBCCDDEEFF0123456789ABCDEF0123456789ABCDEF");
        fileSystem.copyInto(plain, (short) 0, (short) 1, (short) 0, (short) plain.length);
        fileSystem.encryptBlocks((short) 1, (short) 0, (short) plain.length, new byte[32], (short) 0);
        byte[] stored = new byte[plain.length];
        fileSystem.copyFromPage((short) 1, (short) 0, stored, (short) 0, (short) stored.length);
        // After encryptBlocks the page no longer holds the plaintext bytes.
        assertFalse(Arrays.equals(plain, stored));
        byte[] read = new byte[plain.length];
        fileSystem.decryptBlocks((short) 1, (short) 0, read, (short) 0, (short) read.length);
        assertArrayEquals(plain, read);

        // Resetting the reader ends the card session, after which decryption must fail with 6985,
        // conditions of use not satisfied.
        reader.reset();
        try {
            fileSystem.decryptBlocks((short) 1, (short) 0, read, (short) 0, (short) read.length);
            throw new AssertionError("read outside a card session");
        } catch (ISOException e) {
            assertEquals(0x6985, e.getReason());
        }
    }

    @Test
    public void seosAppletStoresAnAdfAndAnswersItsMetadata() {
        assertEquals("9000", send("00DB3FFF" + hexLength(ADF) + ADF));
        String withMetadata = "61" + hexLength(OID + METADATA) + OID + METADATA;
        // P2 01 lists each ADF with its metadata; P2 00 on the next line returns only the OID
        // inside the 61 template.
        assertEquals(withMetadata + "9000", send("80A6000100"));
        assertEquals("61" + hexLength(OID) + OID + "9000", send("80A6000000"));
        // Of the two OIDs offered, the answer is the one that is stored.
        assertEquals(OID + "9000", send("80A50401" + hexLength(OTHER_OID + OID) + OTHER_OID + OID + "00"));
        // Get-data for tag 81 returns that metadata TLV; tag 87 is absent (6A88) and reading tag
        // 84, the OTP secret, is refused with 6982.
        assertEquals("8103414343" + "9000", send("00CB3FFF035C018100"));
        assertEquals("6A88", send("00CB3FFF035C018700"));
        assertEquals("6982", send("00CB3FFF035C018400"));
    }

    @Test
    public void otpValueFollowsTheCounter() {
        send("00DB3FFF" + hexLength(ADF) + ADF);
        send("80A50401" + hexLength(OID) + OID + "00");
        // Tag 85 is the eight-byte counter and tag 86 a four-byte OTP value; each read of 86
        // advances the counter, so after two reads tag 85 shows 2.
        assertEquals("85080000000000000000" + "9000", send("00CB3FFF035C018500"));
        assertEquals("86044C93CF18" + "9000", send("00CB3FFF035C018600"));
        assertEquals("860441397EEA" + "9000", send("00CB3FFF035C018600"));
        assertEquals("85080000000000000002" + "9000", send("00CB3FFF035C018500"));

        String withoutSecret = "61" + hexLength(OTHER_OID) + OTHER_OID;
        // An ADF stored without a secret: after it is selected, asking for the OTP gives 6982.
        send("00DB3FFF" + hexLength(withoutSecret) + withoutSecret);
        send("80A50401" + hexLength(OTHER_OID) + OTHER_OID + "00");
        assertEquals("6982", send("00CB3FFF035C018600"));
    }

    @Test
    public void removeAndClearDropAdfs() {
        send("00DB3FFF" + hexLength(ADF) + ADF);
        // Removing the OID a second time gives 6A88 because it is already gone, and the listing
        // that follows returns 9000 with no data.
        assertEquals("9000", send("80E40000" + hexLength(OID) + OID));
        assertEquals("6A88", send("80E40000" + hexLength(OID) + OID));
        assertEquals("9000", send("80A6000100"));
        send("00DB3FFF" + hexLength(ADF) + ADF);
        // 80E6 clears every ADF, so selecting the OID afterwards gives 6A88.
        assertEquals("9000", send("80E60000"));
        assertEquals("6A88", send("80A50401" + hexLength(OID) + OID + "00"));
    }

    @Test
    public void longAnswersComeInPartsThatGetResponseJoins() {
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            // Twenty OIDs that differ only in their last byte make the listing longer than one
            // short answer can carry.
            String oid = "0605" + "2B060104" + HexUtils.toHex((byte) i);
            String adf = "61" + hexLength(oid + METADATA) + oid + METADATA;
            send("00DB3FFF" + hexLength(adf) + adf);
            expected.append(adf);
        }
        String first = send("80A6000100");
        // The first answer carries 256 data bytes (512 hex digits) and ends in 6100, the ISO 7816
        // sign that more data is waiting.
        assertEquals(256 * 2 + 4, first.length());
        assertTrue(first.endsWith("6100"));
        // processResponse returns the answer with its parts joined, so the whole listing and a
        // single final 9000 match the ADFs in the order they were stored.
        byte[] whole = reader.processResponse(new RawApduCommand(HexUtils.toBytes("80A6000100"))).getBytes();
        assertEquals(expected + "9000", HexUtils.toHex(whole));
    }

    @Test
    public void unknownCommandsGetTheAppletsStatusWords() {
        // Expected words: 6D00 unknown instruction, 6E00 class byte 90, 6A80 an ADF cut short,
        // 6A86 wrong P1-P2 on the OID command, 6985 a get-data with no ADF selected, and 6A82
        // selecting an AID that is not installed.
        assertEquals("6D00", send("80700000"));
        assertEquals("6E00", send("90A6000100"));
        assertEquals("6A80", send("00DB3FFF03" + OID.substring(0, 6)));
        assertEquals("6A86", send("80A50001" + hexLength(OID) + OID + "00"));
        assertEquals("6985", send("00CB3FFF035C018000"));
        assertEquals("6A82", HexUtils.toHex(reader.selectApplet(aid("A00000044000060300")).getBytes()));
    }

    @Test
    public void adfsMoveWithTheVaultPages() {
        send("00DB3FFF" + hexLength(ADF) + ADF);
        // Page 0 is copied out at the vault's page size and page 1 at maxShort length, and both
        // are then restored into the fresh card that installApplets builds.
        byte[][] pages = {new byte[VaultApplet.pageSize], new byte[VaultApplet.maxShort]};
        fileSystem.copyPageOut((short) 0, (short) 0, pages[0]);
        fileSystem.copyPageOut((short) 1, (short) 0, pages[1]);

        installApplets();
        fileSystem.copyInto(pages[0], (short) 0, (short) 0, (short) 0, (short) pages[0].length);
        // Page 1 goes to the index nextIndex reports and is inserted with insertPage; the listing
        // then finds the ADF, so its data moved with the pages.
        fileSystem.copyInto(pages[1], (short) 0, fileSystem.nextIndex(), (short) 0, (short) pages[1].length);
        fileSystem.insertPage((short) 0, fileSystem.nextIndex());
        assertEquals("61" + hexLength(OID) + OID + "9000", send("80A6000000"));
    }

    private String send(String apdu) {
        // Sends one APDU and returns its whole answer, data and status word, as uppercase hex.
        return HexUtils.toHex(reader.processCommand(new RawApduCommand(HexUtils.toBytes(apdu))).getBytes());
    }

    private static String hexLength(String hex) {
        // Gives one length byte for a hex string at two digits per byte, so the 14-digit OID gives
        // 07; lengths above 255 wrap.
        return HexUtils.toHex((byte) (hex.length() / 2));
    }

    private static AID aid(String hex) {
        byte[] bytes = HexUtils.toBytes(hex);
        // The AID covers the whole byte array.
        return new AID(bytes, (short) 0, (byte) bytes.length);
    }
}
