package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;

/**
 * A connection to the secure element that holds the Seos applet. One user at a time opens it,
 * selects an applet, transmits APDUs and closes it again.
 */
public interface SecureElementConnection {

    enum UninstallResult {
        OK,
        FAILED,
        /** The uninstall goes on after the call and is acknowledged later. */
        ASYNCHRONOUS
    }

    void open();

    void close();

    boolean isConnectionOpen();

    /**
     * Selects the applet by AID.
     *
     * @param requireSuccess when set, a status word other than 9000 throws SecureElementException
     */
    ApduResult select(byte[] aid, boolean requireSuccess) throws IOException;

    ApduResult transmit(ApduCommand command) throws IOException;

    /** Wipes the applets' stored keys and the saved vault; true when done. */
    boolean removeVault();

    UninstallResult uninstall(AsynchronousUninstallParameters parameters);
}
