// Stand-in for the outside Seos access library's bit helper, written from its callers.
package com.assaabloy.seos.access.internal.util;

public final class BitOperation {
    private BitOperation() {
    }

    /** Bit 0 is the lowest bit. */
    public static boolean isBitSet(byte value, int bit) {
        return (value >> bit & 1) != 0;
    }
}
