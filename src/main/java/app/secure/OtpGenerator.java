/*
 * Reads one-time-password data for a single mobile key from the secure element. generateOtp and
 * readOtpCounter follow the same steps. Each opens its own session that selects the key's
 * application by its OID with the privacy keyset disabled for KEY_0. It then runs one get-object
 * command and checks the result, treating a missing response as a SecureElementException. The
 * session is closed in a finally block whether or not a step threw. No session is kept between
 * calls; the only state is the session manager and the key passed to the constructor.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;

public class OtpGenerator {

    private final SeosSessionManager sessionFactory;
    private final MobileKey mobileKey;

    public OtpGenerator(SeosSessionManager sessionFactory, MobileKey key) {
        this.sessionFactory = sessionFactory;
        this.mobileKey = key;
    }

    /**
     * Generates an OTP for this key.
     * @return OTP string
     * @throws SecureElementException, SessionException
     */
    public String generateOtp() throws SessionException {
        // Starts as null so the finally block can tell whether openSession got as far as returning
        // a session.
        Session session = null;
        try {
            // Build session parameters
            SessionParameters.Builder parametersBuilder = new SessionParameters.Builder()
                    .setSelection(Select.extendedSelectAdf(mobileKey.getIdentifier().oid()))
                    .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0));
            session = sessionFactory.openSession(parametersBuilder.build());

            // Read OTP value
            CommandResult result = session.execute(
                    Commands.getSeosObject(SeosObjects.OTP_VALUE));
            // The result is checked before the presence of response data is tested.
            CommandResultChecker.checkCommandResult(result, "");
            // A result that passes the check but carries no data is reported as a permission
            // problem for this key.
            if (!result.hasResponseData()) {
                throw new SecureElementException("Permission denied for generating OTP for key "
                        + mobileKey);
            }
            // The cast relies on the OTP_VALUE object coming back as an OtpValue; any other type
            // throws ClassCastException.
            OtpValue value = (OtpValue) result.responseData();
            return value.formatted();

        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Reads current OTP counter for this key.
     * @return counter value
     * @throws SecureElementException, SessionException
     */
    public long readOtpCounter() throws SessionException {
        Session session = null;
        try {
            // Build session parameters
            SessionParameters.Builder parametersBuilder = new SessionParameters.Builder()
                    .setSelection(Select.extendedSelectAdf(mobileKey.getIdentifier().oid()))
                    .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0));
            session = sessionFactory.openSession(parametersBuilder.build());

            // Read OTP counter
            CommandResult result = session.execute(
                    Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE));
            CommandResultChecker.checkCommandResult(result, "");
            if (!result.hasResponseData()) {
                throw new SecureElementException("Permission denied for generating OTP for key "
                        + mobileKey);
            }
            // As above, the cast relies on OTP_COUNTER_VALUE coming back as an OtpCounter.
            OtpCounter counter = (OtpCounter) result.responseData();
            return counter.counter();

        } finally {
            if (session != null) {
                session.close();
            }
        }
    }
}
