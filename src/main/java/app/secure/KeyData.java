package app.secure;

import java.math.BigInteger;
import java.util.Arrays;

import javacard.security.CryptoException;

/** One big-endian unsigned value of a key, such as a DSA Y or an EC scalar. */
public class KeyData {
    private byte[] value;

    public void setValue(BigInteger number) {
        byte[] bytes = number.toByteArray();
        // Drops the sign byte that toByteArray adds before a set top bit.
        value = bytes.length > 1 && bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    public BigInteger getValue() {
        return new BigInteger(1, getBytes());
    }

    public byte[] getBytes() {
        if (value == null) {
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        }
        return value.clone();
    }

    public void setFrom(byte[] buffer, short offset, short length) {
        value = Arrays.copyOfRange(buffer, offset, offset + length);
    }

    /** Copies the value into the buffer and returns its length. */
    public short copyTo(byte[] buffer, short offset) {
        byte[] bytes = getBytes();
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);
        return (short) bytes.length;
    }

    public boolean hasValue() {
        return value != null;
    }

    public void clear() {
        if (value != null) {
            Arrays.fill(value, (byte) 0);
        }
        value = null;
    }
}
