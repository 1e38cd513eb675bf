// Stand-in for the outside Seos access library's OID object, written from its callers.
package com.assaabloy.seos.access.domain;

import java.util.Arrays;

/** An OID data object (tag 06): the name of an ADF. Equal OIDs have equal value bytes. */
public final class Oid extends SeosObject {
    public static final int TAG = 0x06;

    public Oid(byte[] value) {
        super(new SeosTag(TAG), value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Oid && Arrays.equals(((Oid) other).seosData(), seosData());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(seosData());
    }
}
