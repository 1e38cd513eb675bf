package app.secure;

import java.util.Arrays;

/**
 * Raw APDU command bytes split into header, body and an optional trailing Le byte.
 */
public class RawApduCommand implements ApduCallback {

    /**
     * Holds the header and body only. A trailing Le byte is removed and kept in le.
     */
    private byte[] apduBytes;
    private byte le = 0;

    public RawApduCommand(byte[] apduBytes) {
        // A 5-byte APDU is a header plus Le. Example: 00 84 00 00 08 gives Le 8, no body and Lc 0.
        if (apduBytes.length == 5) { // a 5-byte APDU carries Le in its last byte
            this.apduBytes = Arrays.copyOf(apduBytes, apduBytes.length - 1);
            this.le = apduBytes[apduBytes.length - 1];
        } else if (apduBytes.length > 4 && (apduBytes.length > (0xff & apduBytes[4]) + 5)) {
            this.apduBytes = Arrays.copyOf(apduBytes, apduBytes.length - 1);
            this.le = apduBytes[apduBytes.length - 1];
        } else {
            // Without a trailing Le byte, le stays 0. The input is always copied.
            this.apduBytes = Arrays.copyOf(apduBytes, apduBytes.length);
        }
    }

    @Override
    public int getLc() {
        return apduBytes.length <= 4 ? 0 : 0xFF & apduBytes[4];
    }

    @Override
    public byte getP1() {
        return apduBytes[2];
    }

    @Override
    public byte[] getData() {
        return Arrays.copyOfRange(apduBytes, Math.min(5, apduBytes.length), this.apduBytes.length);
    }

    @Override
    public byte getP2() {
        return apduBytes[3];
    }

    @Override
    public byte getIns() {
        return apduBytes[1];
    }

    @Override
    public short getLe() {
        // le is a signed byte; Le values from 0x80 to 0xFF are returned unsigned.
        return (short) (le & 0xFF);
    }

    @Override
    public byte getCla() {
        return apduBytes[0];
    }
}
