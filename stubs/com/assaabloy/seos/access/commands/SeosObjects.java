// Stand-in for the outside Seos access library's readable objects, written from its callers.
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;
import com.assaabloy.seos.access.util.SeosConstants;

import java.util.function.Function;

/** The objects of the selected ADF that GET DATA reads, with the type each value becomes. */
public enum SeosObjects {
    OTP_VALUE(SeosConstants.TAG_OTP_VALUE, OtpValue::new),
    OTP_COUNTER_VALUE(SeosConstants.TAG_OTP_COUNTER, OtpCounter::new);

    final byte tag;
    final Function<byte[], Object> reader;

    SeosObjects(byte tag, Function<byte[], Object> reader) {
        this.tag = tag;
        this.reader = reader;
    }
}
