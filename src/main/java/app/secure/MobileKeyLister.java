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

    private final SeosSessionManager sessionProvider;

    public MobileKeyLister(SeosSessionManager sessionProvider) {

        this.sessionProvider = sessionProvider;
    }

    public List<MobileKey> listKeys() throws SessionException {

        return fetchKeys(false);
    }

    public List<MobileKey> listAllKeys() throws SessionException {

        return fetchKeys(true);
    }

    private List<MobileKey> fetchKeys(boolean includeDeleted) throws SessionException {

        Session sess = null;
        try {
            sess = sessionProvider.openSession(MobileKeys.ADMIN_SESSION_PARAMS);
            return toMobileKeys(listAdfMetadata(sess, includeDeleted));
        } finally {
            if (sess != null) sess.close();
        }
    }

    private Map<Oid, Metadata> listAdfMetadata(Session session, boolean includeDeleted) {
        try {
            final CommandResult res = session.execute(Commands.listAdf(true, includeDeleted));
            CommandResultChecker.checkCommandResult(res, "List keys");

            @SuppressWarnings("unchecked")
            final Map<Oid, Metadata> result = (Map<Oid, Metadata>) res.responseData();

            return result;
        }
        catch (SeosException ex) {
            throw new SecureElementException("Failed to list ADF", ex);
        }
        catch (Exception ex) {
            throw new ApiException(InternalErrorCode.UNKNOWN_ERROR, ex);
        }
    }

    private List<MobileKey> toMobileKeys(Map<Oid, Metadata> metadatas) {

        final List<MobileKey> mobileKeys = new LinkedList<MobileKey>();
        for (Map.Entry<Oid, Metadata> entry : metadatas.entrySet()) {
            mobileKeys.add(new MobileKey(entry.getKey(), entry.getValue()));
        }
        return mobileKeys;
    }
}
