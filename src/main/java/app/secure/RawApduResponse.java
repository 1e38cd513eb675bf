package app.secure;

import java.util.Arrays;

/** A response APDU as the card answered it: data followed by SW1 SW2. */
public class RawApduResponse {
    private final byte[] bytes;

    public RawApduResponse(byte[] bytes) {
        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }

    public byte[] getBytes() {
        return Arrays.copyOf(bytes, bytes.length);
    }
}
