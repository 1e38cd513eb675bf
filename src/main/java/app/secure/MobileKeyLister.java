/*
 * Reads the keys held on the secure element. Both public methods open an admin session, run a
 * list-ADF command that includes or omits deleted entries, and check the command result. Each
 * returned Oid and Metadata pair is then wrapped in a MobileKey. The session is closed in every
 * case once it has been opened.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.util.SeosException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MobileKeyLister {

    private final SeosSessionManager sessionManager;

    public MobileKeyLister(SeosSessionManager sessionManager) {

        this.sessionManager = sessionManager;
    }

    public List<MobileKey> listKeys() throws SessionException {

        return fetchKeys(false);
    }

    public List<MobileKey> listAllKeys() throws SessionException {

        return fetchKeys(true);
    }

    private List<MobileKey> fetchKeys(boolean includeDeleted) throws SessionException {

        Session session = null;
        try {
            // If openSession throws, session stays null and the finally block skips close.
            session = sessionManager.openSession(MobileKeys.ADMIN_SESSION_PARAMS);
            // The conversion runs inside the try, so it completes before the session is closed.
            return toMobileKeys(listAdfMetadata(session, includeDeleted));
        } finally {
            if (session != null) session.close();
        }
    }

    private Map<Oid, Metadata> listAdfMetadata(Session session, boolean includeDeleted) {
        try {
            // includeDeleted is passed through as the second argument of the list command.
            final CommandResult commandResult = session.execute(Commands.listAdf(true, includeDeleted));
            // Checked before the response data is read and cast, so a failed command is reported
            // instead of its data being used.
            CommandResultChecker.checkCommandResult(commandResult, "List keys");

            @SuppressWarnings("unchecked")
            final Map<Oid, Metadata> result = (Map<Oid, Metadata>) commandResult.responseData();

            return result;
        }
        catch (SeosException ex) {
            // Any SeosException becomes a SecureElementException, and any other exception type
            // becomes an ApiException with UNKNOWN_ERROR.
            throw new SecureElementException("Failed to list ADF", ex);
        }
        catch (Exception ex) {
            throw new ApiException(InternalErrorCode.UNKNOWN_ERROR, ex);
        }
    }

    private List<MobileKey> toMobileKeys(Map<Oid, Metadata> metadataByOid) {

        final List<MobileKey> mobileKeys = new LinkedList<MobileKey>();
        // Key order follows the iteration order of the map that the command returned.
        for (Map.Entry<Oid, Metadata> entry : metadataByOid.entrySet()) {
            mobileKeys.add(new MobileKey(entry.getKey(), entry.getValue()));
        }
        return mobileKeys;
    }
}
