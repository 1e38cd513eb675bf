/*
 * Stand-in for the Seos access library's FluentOutputStream (no registry serves that library),
 * written from its callers: a byte stream whose writes chain, with a BER-TLV length writer.
 */
package com.assaabloy.seos.access.internal.util;

import java.io.ByteArrayOutputStream;

public class FluentOutputStream {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public FluentOutputStream write(byte value) {
        out.write(value);
        return this;
    }

    public FluentOutputStream write(byte[] bytes) {
        out.write(bytes, 0, bytes.length);
        return this;
    }

    /** Writes a BER length in long form: 0x80 | size, then the length in size big-endian bytes. */
    public FluentOutputStream writeLength(int length, int size) {
        out.write(0x80 | size);
        for (int shift = 8 * (size - 1); shift >= 0; shift -= 8) {
            out.write(length >>> shift);
        }
        return this;
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
