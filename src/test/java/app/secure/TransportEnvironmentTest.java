/*
 * Checks how TransportEnvironment maps numeric codes, display names and the first character of an
 * invitation code to environments. It also checks how a custom environment judges invitation codes
 * and endpoint data, where each refusal raises ApiException with UNKNOWN_INVITATION_CODE.
 */
package app.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import org.junit.Test;

public class TransportEnvironmentTest {

    @Test
    public void environmentByCodeDisplayNameAndInvitationCode() throws ApiException {
        assertEquals("Acceptance", TransportEnvironment.fromCode(6).displayName());
        assertEquals(2, TransportEnvironment.fromDisplayName("Test").code());
        // Display-name lookup is case sensitive, and when nothing matches it returns
        // Environment.NONE instead of throwing.
        assertSame(Environment.NONE, TransportEnvironment.fromDisplayName("test"));
        // The leading 3 of the invitation code selects the environment.
        assertEquals("Dev", TransportEnvironment.fromInvitationCode("3ABC-DEFG-HJKL-MNPQ").displayName());
        for (int code : new int[] {4, 5, 16}) {
            try {
                TransportEnvironment.fromCode(code);
                fail("code " + code);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void wrongInvitationCodeIsUnknown() throws ApiException {
        Environment custom = new TransportEnvironment("http://127.0.0.1:1/", "Custom", null);
        // A custom environment accepts the 4 code that fromInvitationCode refuses below.
        TransportEnvironment.verifyInvitationCode(custom, "4ABC-DEFG-HJKL-MNPQ");
        // Reserved, unused and non-hexadecimal environment codes.
        for (String code : new String[] {"4ABC-DEFG-HJKL-MNPQ", "5ABC-DEFG-HJKL-MNPQ", "XABC-DEFG-HJKL-MNPQ"}) {
            assertUnknownInvitationCode(() -> TransportEnvironment.fromInvitationCode(code));
        }
        assertUnknownInvitationCode(() -> TransportEnvironment.verifyInvitationCode(custom, "1ABC-DEFG-HJKL-MNPQ"));
        // Differs from the accepted endpoint below only in its second field, 12 instead of 0.
        EndpointInfo personalizedInDemo = new EndpointInfo("e", "12", null, null, 1, null, null, null, null, null, null, null);
        assertUnknownInvitationCode(() -> TransportEnvironment.verifyEndpoint(custom, personalizedInDemo));
        TransportEnvironment.verifyEndpoint(custom, new EndpointInfo("e", "0", null, null, 1, null, null, null, null, null, null, null));
    }

    /**
     * Unlike Runnable, this lets the lambdas throw the checked ApiException.
     */
    private interface Call {
        void run() throws ApiException;
    }

    private static void assertUnknownInvitationCode(Call call) {
        try {
            call.run();
            // fail throws AssertionError, which the catch below does not take, so a call that is
            // accepted still fails the test.
            fail("accepted");
        } catch (ApiException e) {
            assertEquals(InternalErrorCode.UNKNOWN_INVITATION_CODE, e.getErrorCode());
        }
    }
}
