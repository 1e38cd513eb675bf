/*
 * Drives the MobileKeys API end to end against a CredentialServer that SecureElementTestSupport
 * starts with the invitation code. After each test the server-URL system property is cleared and
 * the server is stopped. One test goes through the MobileKeysApi singleton: it shows that
 * getMobileKeys is refused before initialize and that setup is then rejected. The other test
 * builds a MobileKeysProvider directly and runs setup, update, key listing and unregistration in
 * that order. run wraps every asynchronous job and turns the callback outcome into a return value,
 * so the tests can assert on it.
 */
package app.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.tsm.Environment;

import android.content.Context;

import credentialserver.CredentialServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's calls against the stand-in credential server. */
@RunWith(RobolectricTestRunner.class)
public class DefaultMobileKeysTest {
    private static final String CODE = "4ABC-DEFG-HJKL-MNPQ";

    private final Context context = RuntimeEnvironment.getApplication();
    private CredentialServer server;

    @Before
    public void startServer() throws Exception {
        server = SecureElementTestSupport.startServer(CODE);
    }

    @After
    public void stopServer() {
        // The property is cleared before the server stops, so the next test does not pick up this
        // test's server URL through it.
        System.clearProperty(Environment.SERVER_URL_PROPERTY);
        server.stop();
    }

    @Test
    public void theApiGivesNoKeysBeforeInitializeAndItsJobsThenRejectAtTheInstallGuard() throws Exception {
        // Resets the singleton so the getMobileKeys call below sees an uninitialised API, whatever
        // an earlier test left behind.
        SecureElementTestSupport.setApi(null, null);
        try {
            MobileKeysApi.getInstance().getMobileKeys();
            throw new AssertionError("MobileKeys before initialize");
        } catch (IllegalStateException expected) {
        }
        MobileKeysApi.getInstance().initialize(context, configuration(), null);
        MobileKeys keys = MobileKeysApi.getInstance().getMobileKeys();
        // Startup completes (a null failure), while the setup on the next line fails.
        assertNull(run(keys::applicationStartup));
        // Setup through the initialised singleton fails with UNKNOWN_ERROR, and the cause's cause
        // is a NoSuchMethodException; this is the install guard rejection that the test name
        // refers to.
        MobileKeysException failure = run(callback -> keys.endpointSetup(callback, CODE));
        assertEquals(InternalErrorCode.UNKNOWN_ERROR, failure.getErrorCode());
        assertTrue(failure.getCause().getCause() instanceof NoSuchMethodException);
    }

    @Test
    public void setupUpdateAndUnregisterAgainstTheServer() throws Exception {
        // The connection is closed before the provider receives it, and the calls below still
        // succeed with it closed.
        SecureElementConnection connection = SecureElementTestSupport.openConnection();
        connection.close();
        MobileKeys keys = new MobileKeysProvider(configuration(), connection, new DeviceInfo(context), new UserUnlockGate(context), new SessionFactory()).getMobileKeys();
        // A code the server does not know fails with UNKNOWN_INVITATION_CODE and leaves setup
        // incomplete, so the correct code can be tried on the same instance afterwards.
        assertEquals(InternalErrorCode.UNKNOWN_INVITATION_CODE,
                run(callback -> keys.endpointSetup(callback, "4XYZ-DEFG-HJKL-MNPQ")).getErrorCode());
        assertFalse(keys.isEndpointSetupComplete());

        assertNull(run(callback -> keys.endpointSetup(callback, CODE)));
        assertTrue(keys.isEndpointSetupComplete());
        // The endpoint id comes from the server's setup response.
        assertEquals("endpoint-1", keys.getEndpointInfo().getEndpointId());

        // The key list is read after the update; its first entry carries the label and issuer that
        // the server holds.
        assertNull(run(keys::endpointUpdate));
        MobileKey key = keys.listMobileKeys().get(0);
        assertEquals("Front door", key.getLabel());
        assertEquals("Example Corp", key.getIssuer());
        // Unregistration comes last, after setup and update have completed.
        assertNull(run(keys::unregisterEndpoint));
    }

    private ApiConfiguration configuration() {
        return new ApiConfiguration.Builder().setApplicationId("app").setApplicationDescription("1.0").build();
    }

    /**
     * Lets method references such as keys::endpointUpdate and lambdas that take extra arguments
     * share one runner.
     */
    private interface Job {
        void start(MobileKeysCallback callback);
    }

    /** Starts the job and waits for its callback: null when it completed, else its failure. */
    private static MobileKeysException run(Job job) throws InterruptedException {
        // The latch has a count of one, so whichever callback method fires first releases the
        // wait.
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous callback store the failure where the enclosing
        // method can read it; a job that completes leaves it null.
        MobileKeysException[] failure = new MobileKeysException[1];
        job.start(new MobileKeysCallback() {
            @Override
            public void handleMobileKeysTransactionCompleted() {
                done.countDown();
            }

            @Override
            public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                failure[0] = e;
                done.countDown();
            }
        });
        // Fails the test instead of hanging if neither callback runs within ten seconds; a
        // successful await also makes the failure written on the callback's thread visible here.
        assertTrue("callback within 10 s", done.await(10, TimeUnit.SECONDS));
        return failure[0];
    }
}
