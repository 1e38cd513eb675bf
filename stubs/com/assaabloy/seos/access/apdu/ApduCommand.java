// Stand-in for the outside Seos access library's command APDU, written from its callers.
package com.assaabloy.seos.access.apdu;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

/** A short command APDU: CLA INS P1 P2, optional data with its Lc, optional Le. */
public class ApduCommand {
    private static final int CLA_SECURE_MESSAGING = 0x0C;
    private static final int CLA_CHAINING = 0x10;

    private final byte[] header;
    private final byte[] data;
    private final Integer le;

    public ApduCommand(int cla, int ins, int p1, int p2, byte[] data, Integer le) {
        this.header = new byte[]{(byte) cla, (byte) ins, (byte) p1, (byte) p2};
        this.data = data == null ? new byte[0] : data.clone();
        this.le = le;
    }

    /** Reads the four ISO 7816 cases of a short APDU. */
    public static ApduCommand parse(byte[] bytes) {
        if (bytes.length < 4) {
            throw new IllegalArgumentException("An APDU has a four-byte header");
        }
        if (bytes.length == 4) {
            return new ApduCommand(bytes[0], bytes[1], bytes[2], bytes[3], null, null);
        }
        int lc = bytes[4] & 0xFF;
        if (bytes.length == 5) {
            return new ApduCommand(bytes[0], bytes[1], bytes[2], bytes[3], null, lc);
        }
        if (lc == 0 || bytes.length != 5 + lc && bytes.length != 6 + lc) {
            throw new IllegalArgumentException("Lc does not match the APDU length");
        }
        Integer le = bytes.length == 6 + lc ? bytes[5 + lc] & 0xFF : null;
        return new ApduCommand(bytes[0], bytes[1], bytes[2], bytes[3], Arrays.copyOfRange(bytes, 5, 5 + lc), le);
    }

    public static ApduCommand parseHexString(String hex) {
        return parse(Hex.decode(hex));
    }

    public byte[] getHeader() {
        return header.clone();
    }

    public byte[] getData() {
        return data.clone();
    }

    /** Le as sent (0 stands for 256), or null when the command carries none. */
    public Integer getLe() {
        return le;
    }

    public boolean usesSecureMessaging() {
        return (header[0] & CLA_SECURE_MESSAGING) != 0;
    }

    public boolean isChained() {
        return (header[0] & CLA_CHAINING) != 0;
    }

    public boolean isSelectAid() {
        return header[1] == (byte) 0xA4 && header[2] == 0x04;
    }

    /** The same header with the given secure-messaging and chaining bits, no data and no Le. */
    public ApduCommand copyWithoutData(boolean secureMessaging, boolean chained) {
        int cla = header[0] & ~(CLA_SECURE_MESSAGING | CLA_CHAINING)
                | (secureMessaging ? CLA_SECURE_MESSAGING : 0) | (chained ? CLA_CHAINING : 0);
        return new ApduCommand(cla, header[1], header[2], header[3], null, null);
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, 4);
        if (data.length > 0) {
            out.write(data.length);
            out.write(data, 0, data.length);
        }
        if (le != null) {
            out.write(le);
        }
        return out.toByteArray();
    }

    public String toHexString() {
        return Hex.toHexString(toBytes()).toUpperCase();
    }
}
