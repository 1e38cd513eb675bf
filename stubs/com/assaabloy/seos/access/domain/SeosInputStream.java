// Stand-in for the outside Seos access library's BER-TLV reader, written from its callers.
package com.assaabloy.seos.access.domain;

import java.io.IOException;
import java.util.Arrays;

/** Reads BER-TLV data objects one after the other; an OID object comes back as an Oid. */
public final class SeosInputStream {
    private final byte[] data;
    private int offset;

    public SeosInputStream(byte[] data) {
        this.data = data.clone();
    }

    /** The next object, or null at the end; IOException when the data is cut short or malformed. */
    public SeosObject readObject() throws IOException {
        if (offset >= data.length) {
            return null;
        }
        int tag = next();
        if ((tag & 0x1F) == 0x1F) {
            tag = tag << 8 | next();
        }
        int length = next();
        if (length > 0x80 && length <= 0x82) {
            int size = length & 0x7F;
            for (length = 0; size > 0; size--) {
                length = length << 8 | next();
            }
        } else if (length >= 0x80) {
            throw new IOException("Unsupported length form at offset " + offset);
        }
        if (offset + length > data.length) {
            throw new IOException("Object longer than the data");
        }
        byte[] value = Arrays.copyOfRange(data, offset, offset + length);
        offset += length;
        return tag == Oid.TAG ? new Oid(value) : new SeosObject(new SeosTag(tag), value);
    }

    private int next() throws IOException {
        if (offset >= data.length) {
            throw new IOException("Data ends inside an object header");
        }
        return data[offset++] & 0xFF;
    }
}
