/*
 * Wraps a Seos session so execute passes straight through while close ends both the session and
 * the secure element connection it runs on. The session closes first, then the connection, so the
 * wrapper owns closing the connection.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;

/** A Seos session that holds the opened connection and closes it when the session ends. */
public class SeosSecureSession implements Session {
    private final SecureElementConnection connection;
    private final Session session;

    public SeosSecureSession(SecureElementConnection connection, Session session) {
        this.connection = connection;
        this.session = session;
    }

    @Override
    public CommandResult execute(Commands.Command command) {
        return session.execute(command);
    }

    @Override
    public void close() {
        session.close();
        connection.close();
    }
}
