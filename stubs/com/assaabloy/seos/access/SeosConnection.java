// Stand-in for the outside Seos access library's connection, written from its callers. It talks
// to the Seos applet in the plain APDU set of app.secure.CryptoApplet (no secure messaging).
package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.util.SeosException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Establishes sessions over a connection on which the Seos applet is selected. */
public class SeosConnection {
    private final SecureElementConnection connection;

    public SeosConnection(SecureElementConnection connection) {
        this.connection = connection;
    }

    /** Selects the session's ADF, if it names one; SessionException when the applet refuses. */
    public Session establishSession(SessionParameters parameters) throws IOException, SessionException {
        if (parameters.selection != null) {
            StatusWord status = connection.transmit(parameters.selection.command(parameters.keyNumber)).status();
            if (status != StatusWord.NO_ERROR) {
                throw new SessionException("Selecting the ADF failed: " + status);
            }
        }
        return new Session() {
            @Override
            public CommandResult execute(Commands.Command command) {
                try {
                    ApduResult result = connection.transmit(command.apdu());
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    data.writeBytes(result.data());
                    while (result.status() == StatusWord.BYTES_REMAINING) {
                        result = connection.transmit(SeosApduFactory.getResponseCommand(result.status()));
                        data.writeBytes(result.data());
                    }
                    StatusWord status = result.status();
                    return new CommandResult(status, status == StatusWord.NO_ERROR ? command.read(data.toByteArray()) : null);
                } catch (IOException e) {
                    throw new SeosException("Command " + command.apdu().toHexString() + " failed", e);
                }
            }

            @Override
            public void close() {
            }
        };
    }
}
