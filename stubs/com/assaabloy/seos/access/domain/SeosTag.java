// Stand-in for the outside Seos access library's BER-TLV tag, written from its callers.
package com.assaabloy.seos.access.domain;

/** A one- or two-byte BER-TLV tag, as an int (0x5F20 for a two-byte tag). */
public final class SeosTag {
    private final int tag;

    public SeosTag(int tag) {
        this.tag = tag;
    }

    public int tag() {
        return tag;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SeosTag && ((SeosTag) other).tag == tag;
    }

    @Override
    public int hashCode() {
        return tag;
    }
}
