package com.assaabloy.mobilekeys.common.tools;

/** Number to byte conversions. */
public final class ByteUtils {
    private ByteUtils() {
    }

    /** The short as two bytes, most significant first. */
    public static byte[] shortToByteArray(short value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }
}
