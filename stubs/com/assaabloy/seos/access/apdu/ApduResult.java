// Stand-in for the outside Seos access library's response APDU, written from its callers.
package com.assaabloy.seos.access.apdu;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

/** A response APDU: data followed by the two status bytes. */
public class ApduResult {
    private final byte[] bytes;

    public ApduResult(byte[] bytes) {
        if (bytes == null || bytes.length < 2) {
            throw new IllegalArgumentException("A response APDU has at least two status bytes");
        }
        this.bytes = bytes.clone();
    }

    public StatusWord status() {
        return StatusWord.of((bytes[bytes.length - 2] & 0xFF) << 8 | bytes[bytes.length - 1] & 0xFF);
    }

    /** Normal processing: 9000, or 61xx with more of the answer to fetch. */
    public boolean isValidStatus() {
        return status() == StatusWord.NO_ERROR || status() == StatusWord.BYTES_REMAINING;
    }

    public byte[] data() {
        return Arrays.copyOf(bytes, bytes.length - 2);
    }

    public boolean hasData() {
        return bytes.length > 2;
    }

    public String toHexString() {
        return Hex.toHexString(bytes).toUpperCase();
    }
}
