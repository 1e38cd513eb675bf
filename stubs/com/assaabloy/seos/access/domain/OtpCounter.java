// Stand-in for the outside Seos access library's OTP counter, written from its callers.
package com.assaabloy.seos.access.domain;

import java.math.BigInteger;

/** The OTP counter of an ADF (big-endian bytes). */
public final class OtpCounter {
    private final long counter;

    public OtpCounter(byte[] value) {
        this.counter = new BigInteger(1, value).longValue();
    }

    public long counter() {
        return counter;
    }
}
