// Stand-in for the outside Seos access library's OTP value, written from its callers.
package com.assaabloy.seos.access.domain;

import java.math.BigInteger;

/** The OTP the applet answers: a truncated HOTP value (RFC 4226), shown as six digits. */
public final class OtpValue {
    private static final int DIGITS_MODULUS = 1_000_000;

    private final long value;

    public OtpValue(byte[] value) {
        this.value = new BigInteger(1, value).longValue();
    }

    public String formatted() {
        return String.format("%06d", value % DIGITS_MODULUS);
    }
}
