package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

/** A session in which a reader (or the SDK on its behalf) sends APDUs to the Seos applet. */
public interface ReaderSession {
    ApduResult process(ApduCommand command);

    boolean isSessionOpen();

    void close();
}
