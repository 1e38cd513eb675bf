package app.secure;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;

/**
 * A reader session on an opened connection: it selects the applet, passes each APDU through as it
 * is and closes the connection when it ends.
 */
public class SeosReaderSession implements ReaderSession {
    private final SecureElementConnection connection;
    private boolean open = true;

    public SeosReaderSession(SecureElementConnection connection, byte[] instanceId, boolean inApp) throws IOException {
        this.connection = connection;
        connection.select(instanceId, false);
    }

    @Override
    public ApduResult process(ApduCommand command) {
        try {
            return connection.transmit(command);
        } catch (IOException e) {
            throw new SecureElementConnectionException("Failed to send APDU", e);
        }
    }

    @Override
    public boolean isSessionOpen() {
        return open;
    }

    @Override
    public void close() {
        open = false;
        connection.close();
    }
}
