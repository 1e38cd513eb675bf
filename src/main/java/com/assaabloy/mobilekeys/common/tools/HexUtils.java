/*
 * Converts between bytes and uppercase hex text, two characters per byte, with the high nibble
 * first.
 */
package com.assaabloy.mobilekeys.common.tools;

/** Hex text to and from bytes. */
public final class HexUtils {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtils() {
    }

    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask undoes sign extension: for the byte 0xFF, b >> 4 is -1, and & 0x0F turns it
            // into 15, which gives "FF".
            builder.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        }
        return builder.toString();
    }

    public static String toHex(byte value) {
        return toHex(new byte[] {value});
    }

    public static byte[] toBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Example: "7F" gives (7 << 4) + 15 = 127.
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) + Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }
}
