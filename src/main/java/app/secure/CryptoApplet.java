package app.secure;

import static com.assaabloy.seos.access.util.SeosConstants.*;

import com.assaabloy.seos.access.util.SeosConstants;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;
import javacard.framework.Util;

/**
 * The Seos applet of the emulated secure element. It keeps the key objects (ADFs, by OID, with
 * their metadata) that the server's commands write and answers from them in plain APDUs, with no
 * Seos cryptography. The INS, P1 and tag constants are in SeosConstants.
 *
 * <p>Objects are BER-TLV. An ADF is the template 61 L {06 L oid, objects...} with the objects
 * 80 label, 81 issuer, 82 begin date, 83 end date (kept as written), 84 OTP secret and 85 OTP
 * counter (8 bytes, big-endian; 0 when absent).
 *
 * <pre>
 * SELECT        00 A4 04 00 Lc aid          selects the applet (no data, 9000); no ADF is selected.
 *                                           An AID that no applet has reaches this one: 6A82
 * SELECT ADF    80 A5 04|05 kr Lc {06 L oid}.. selects the first stored ADF of the list and answers
 *                                           its 06 object; 6A88 when none is stored, 6A86 other P1
 * LIST ADF      80 A6 00 P2                 one 61 template per ADF: its 06 object and, with P2 bit 0,
 *                                           its objects 80 to 83 (P2 bit 1, only changed ADFs, has no
 *                                           effect: the applet keeps no change marks)
 * PUT DATA      00 DB 3F FF Lc 61 L {...}   stores the ADF, replacing the one with the same OID
 * PUT DATA      80 DB 00 EE Lc tlvs         stores the endpoint data object (the setup's TLVs), in
 *                                           place of the one before
 * GET DATA      80 CB 00 EE Le              answers the endpoint data object's TLVs; 6A88 when none
 * GET DATA      00 CB 3F FF Lc 5C 01 tag    answers the object of the selected ADF (6985 when none):
 *                                           80 to 83 as stored (6A88 when absent), 85 the counter,
 *                                           86 the OTP value: the HOTP truncation (RFC 4226, 4 bytes)
 *                                           of HMAC-SHA1(secret, counter), after which the counter
 *                                           grows by one; 6982 for 84 or for 86 without a secret
 * REMOVE ADF    80 E4 00 00 Lc {06 L oid}.. removes the ADFs; 6A88 when none of them is stored
 * CLEAR FS      80 E6 00 00                 removes every ADF
 * INITIALIZE FS 80 E8 00 00 [Lc parameters] starts an empty file system; the parameters are not kept
 * GET RESPONSE  00 C0 00 00 Le              the next part of an answer longer than 256 bytes,
 *                                           announced by 61xx (xx bytes left, 00 for 256 or more)
 * </pre>
 * Another INS answers 6D00, another CLA 6E00, malformed data 6A80, and every command 6985 when no
 * file-system applet is installed.
 *
 * <p>The ADFs are kept in the file-system applet (FileSystem): their templates, and the endpoint
 * data object as EE L {tlvs}, zero-padded to whole 16-byte blocks and encrypted by it, fill data
 * page 1, and header page 0 holds their length at offset 0. So they go wherever the vault's pages go.
 */
public class CryptoApplet extends Applet {
    private static final short HEADER_PAGE = 0;
    private static final short IMAGE_PAGE = 1;
    private static final short BLOCK = 16;
    private static final int RESPONSE_PART = 256;
    private static final int COUNTER_LENGTH = 8;
    private static final String HOTP_MAC = "HmacSHA1";
    private static final short SW_REFERENCED_DATA_NOT_FOUND = 0x6A88;

    private final byte[] scratch = new byte[2 * BLOCK];
    private byte[] selectedOid;
    private byte[] pending;

    public static void createApplet(byte[] bArray, short bOffset, byte bLength) {
        new CryptoApplet().register();
    }

    @Override
    public boolean select() {
        selectedOid = null;
        pending = null;
        return true;
    }

    @Override
    public void process(APDU apdu) {
        if (selectingApplet()) {
            return;
        }
        byte[] buffer = apdu.getBuffer();
        if (buffer[ISO7816.OFFSET_CLA] != CLA_ISO && buffer[ISO7816.OFFSET_CLA] != CLA_PROPRIETARY) {
            ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
        }
        byte[] rest = pending;
        pending = null;
        short lc = apdu.setIncomingAndReceive();
        byte[] data = Arrays.copyOfRange(buffer, ISO7816.OFFSET_CDATA, ISO7816.OFFSET_CDATA + lc);
        try {
            switch (buffer[ISO7816.OFFSET_INS]) {
                case INS_GET_RESPONSE:
                    if (rest == null) {
                        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                    }
                    send(apdu, rest);
                    break;
                case INS_SELECT:
                    ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
                    break;
                case INS_SELECT_ADF:
                    send(apdu, selectAdf(buffer[ISO7816.OFFSET_P1], data));
                    break;
                case INS_LIST_ADF:
                    send(apdu, listAdf((buffer[ISO7816.OFFSET_P2] & LIST_ADF_METADATA) != 0));
                    break;
                case INS_PUT_DATA:
                    if (buffer[ISO7816.OFFSET_P2] == ENDPOINT_DATA) {
                        putEndpointData(data);
                    } else {
                        putAdf(data);
                    }
                    break;
                case INS_GET_DATA:
                    send(apdu, buffer[ISO7816.OFFSET_P2] == ENDPOINT_DATA ? getEndpointData() : getData(data));
                    break;
                case INS_REMOVE_ADF:
                    removeAdfs(data);
                    break;
                case INS_CLEAR_FILE_SYSTEM:
                case INS_INITIALIZE_FILE_SYSTEM:
                    save(new ArrayList<>());
                    break;
                default:
                    ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
            }
        } catch (ArrayIndexOutOfBoundsException | NegativeArraySizeException e) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
    }

    private byte[] selectAdf(byte p1, byte[] oids) {
        if (p1 != P1_SELECT_ADF && p1 != P1_ADMIN_SELECT_ADF) {
            ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
        }
        List<byte[]> adfs = load();
        for (byte[] oid : elements(oids, 0, oids.length)) {
            if (find(adfs, oid) >= 0) {
                selectedOid = oid;
                return oid;
            }
        }
        ISOException.throwIt(SW_REFERENCED_DATA_NOT_FOUND);
        return null;
    }

    private byte[] listAdf(boolean withMetadata) {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        for (byte[] adf : load()) {
            if (adf[0] != TAG_ADF) {
                continue;
            }
            ByteArrayOutputStream entry = new ByteArrayOutputStream();
            for (byte[] object : contents(adf)) {
                if (object[0] == TAG_OID || withMetadata && object[0] >= TAG_LABEL && object[0] <= TAG_END_DATE) {
                    entry.writeBytes(object);
                }
            }
            list.writeBytes(tlv(TAG_ADF, entry.toByteArray()));
        }
        return list.toByteArray();
    }

    private void putAdf(byte[] adf) {
        List<byte[]> objects = adf.length == 0 || adf[0] != TAG_ADF
                || BerTlvCodec.readBerLength(adf, (short) 0) != adf.length ? null : contents(adf);
        if (objects == null || objects.isEmpty() || objects.get(0)[0] != TAG_OID) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        List<byte[]> adfs = load();
        int index = find(adfs, objects.get(0));
        if (index >= 0) {
            adfs.set(index, adf);
        } else {
            adfs.add(adf);
        }
        save(adfs);
    }

    private byte[] getData(byte[] tagList) {
        if (tagList.length < 3 || tagList[0] != TAG_TAG_LIST) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        List<byte[]> adfs = load();
        int index = selectedOid == null ? -1 : find(adfs, selectedOid);
        if (index < 0) {
            ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        }
        byte tag = tagList[2];
        List<byte[]> objects = contents(adfs.get(index));
        byte[] counter = value(objects, TAG_OTP_COUNTER);
        counter = counter == null ? new byte[COUNTER_LENGTH] : counter;
        if (tag == TAG_OTP_COUNTER) {
            return tlv(TAG_OTP_COUNTER, counter);
        }
        if (tag == TAG_OTP_SECRET || tag == TAG_OTP_VALUE && value(objects, TAG_OTP_SECRET) == null) {
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        }
        if (tag == TAG_OTP_VALUE) {
            byte[] otp = hotp(value(objects, TAG_OTP_SECRET), counter);
            objects.removeIf(object -> object[0] == TAG_OTP_COUNTER);
            objects.add(tlv(TAG_OTP_COUNTER, increment(counter)));
            ByteArrayOutputStream adf = new ByteArrayOutputStream();
            objects.forEach(adf::writeBytes);
            adfs.set(index, tlv(TAG_ADF, adf.toByteArray()));
            save(adfs);
            return tlv(TAG_OTP_VALUE, otp);
        }
        byte[] value = value(objects, tag);
        if (value == null) {
            ISOException.throwIt(SW_REFERENCED_DATA_NOT_FOUND);
        }
        return tlv(tag, value);
    }

    private void putEndpointData(byte[] tlvs) {
        List<byte[]> elements = load();
        elements.removeIf(element -> element[0] == ENDPOINT_DATA);
        elements.add(tlv(ENDPOINT_DATA, tlvs));
        save(elements);
    }

    private byte[] getEndpointData() {
        byte[] tlvs = value(load(), ENDPOINT_DATA);
        if (tlvs == null) {
            ISOException.throwIt(SW_REFERENCED_DATA_NOT_FOUND);
        }
        return tlvs;
    }

    private void removeAdfs(byte[] oids) {
        List<byte[]> adfs = load();
        int stored = adfs.size();
        for (byte[] oid : elements(oids, 0, oids.length)) {
            int index = find(adfs, oid);
            if (index >= 0) {
                adfs.remove(index);
                if (Arrays.equals(oid, selectedOid)) {
                    selectedOid = null;
                }
            }
        }
        if (adfs.size() == stored) {
            ISOException.throwIt(SW_REFERENCED_DATA_NOT_FOUND);
        }
        save(adfs);
    }

    /** Sends up to 256 bytes; the rest waits for GET RESPONSE. */
    private void send(APDU apdu, byte[] response) {
        short length = (short) Math.min(response.length, RESPONSE_PART);
        Util.arrayCopyNonAtomic(response, (short) 0, apdu.getBuffer(), (short) 0, length);
        apdu.setOutgoingAndSend((short) 0, length);
        if (response.length > length) {
            pending = Arrays.copyOfRange(response, length, response.length);
            ISOException.throwIt((short) (0x6100 | (pending.length > 0xFF ? 0 : pending.length)));
        }
    }

    private List<byte[]> load() {
        FileSystem fileSystem = fileSystem();
        if (fileSystem.getPageCount() == 0) {
            return new ArrayList<>();
        }
        short length = fileSystem.readShort(HEADER_PAGE, (short) 0);
        byte[] image = new byte[length];
        if (length > 0) {
            fileSystem.decryptBlocks(IMAGE_PAGE, (short) 0, image, (short) 0, length);
        }
        return elements(image, 0, length);
    }

    private void save(List<byte[]> adfs) {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        adfs.forEach(image::writeBytes);
        short length = (short) ((image.size() + BLOCK - 1) / BLOCK * BLOCK);
        FileSystem fileSystem = fileSystem();
        if (fileSystem.getPageCount() == 0) {
            fileSystem.insertPage(HEADER_PAGE, fileSystem.nextIndex());
        }
        fileSystem.copyIn(Arrays.copyOf(image.toByteArray(), length), (short) 0, IMAGE_PAGE, (short) 0, length);
        if (length > 0) {
            fileSystem.encryptBlocks(IMAGE_PAGE, (short) 0, length, scratch, (short) 0);
        }
        fileSystem.writeShort(HEADER_PAGE, (short) 0, length);
    }

    private static FileSystem fileSystem() {
        byte[] aidBytes = SeosConstants.getSeosFileSystemAppletAid();
        AID aid = JCSystem.lookupAID(aidBytes, (short) 0, (byte) aidBytes.length);
        Shareable fileSystem = aid == null ? null : JCSystem.getAppletShareableInterfaceObject(aid, (byte) 0);
        if (!(fileSystem instanceof FileSystem)) {
            ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        }
        return (FileSystem) fileSystem;
    }

    /** The whole TLV elements of data[from, to), up to the first 00 padding byte. */
    private static List<byte[]> elements(byte[] data, int from, int to) {
        List<byte[]> elements = new ArrayList<>();
        while (from < to && data[from] != 0) {
            int end = from + BerTlvCodec.readBerLength(data, (short) from);
            if (end > to) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            elements.add(Arrays.copyOfRange(data, from, end));
            from = end;
        }
        return elements;
    }

    private static List<byte[]> contents(byte[] template) {
        return elements(template, BerTlvCodec.getHeaderLength(template, (short) 0), template.length);
    }

    private static int find(List<byte[]> adfs, byte[] oid) {
        for (int i = 0; i < adfs.size(); i++) {
            if (adfs.get(i)[0] == TAG_ADF && Arrays.equals(contents(adfs.get(i)).get(0), oid)) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] value(List<byte[]> objects, byte tag) {
        for (byte[] object : objects) {
            if (object[0] == tag) {
                return Arrays.copyOfRange(object, BerTlvCodec.getHeaderLength(object, (short) 0), object.length);
            }
        }
        return null;
    }

    private static byte[] tlv(byte tag, byte[] value) {
        byte[] header = new byte[4];
        short headerLength = BerTlvCodec.writeBerLength(header, (short) 0, (short) (tag & 0xFF), (short) value.length);
        ByteArrayOutputStream element = new ByteArrayOutputStream();
        element.write(header, 0, headerLength);
        element.writeBytes(value);
        return element.toByteArray();
    }

    private static byte[] hotp(byte[] secret, byte[] counter) {
        try {
            Mac mac = Mac.getInstance(HOTP_MAC);
            mac.init(new SecretKeySpec(secret, HOTP_MAC));
            byte[] hash = mac.doFinal(counter);
            int offset = hash[hash.length - 1] & 0x0F;
            byte[] otp = Arrays.copyOfRange(hash, offset, offset + 4);
            otp[0] &= 0x7F;
            return otp;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] increment(byte[] counter) {
        byte[] next = Arrays.copyOf(counter, COUNTER_LENGTH);
        for (int i = COUNTER_LENGTH - 1; i >= 0 && ++next[i] == 0; i--) {
        }
        return next;
    }
}
