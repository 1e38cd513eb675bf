/*
 * Drives the module end to end under Robolectric and prints what happens instead of asserting. It
 * starts a credential server for CODE, grants the Bluetooth permissions and builds the module over
 * a ReactApplicationContext. It then calls each module method in the order an app would, and
 * `call` waits on each promise through `GalneNexSeosModuleTest.settle`. Finally it destroys the
 * module, runs the main looper and prints every JS call that the context recorded. The `finally`
 * block stops the server and clears the server URL property even when a call throws.
 */
package com.galnenex.rn.seos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;

import app.secure.SecureElementTestSupport;

import credentialserver.CredentialServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, as a React Native app would play it: a ReactApplicationContext over the
 * application, the module, the stand-in credential server, and the module's methods in an app's
 * order, printing each promise's result and each event. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * The invitation code the server is started with; `setupEndpoint` passes the same value, and a
     * different code is rejected as unknown.
     */
    private static final String CODE = "4ABC-DEFG-HJKL-MNPQ";

    @Test
    public void run() throws Exception {
        CredentialServer server = SecureElementTestSupport.startServer(CODE);
        // Granted before anything runs, because `startReaderScan` is called later in the sequence.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        GalneNexSeosModule module = new GalneNexSeosModule(context);
        try {
            System.out.println("getName: " + module.getName());
            System.out.println("getConstants: " + module.getConstants());
            // Order matters: startup first, the endpoint is set up before it is updated or its
            // keys are listed, the scan is started before it is stopped, and unregistering comes
            // last.
            call("startup", promise -> module.startup("com.example.host", "Example host", promise));
            call("isEndpointSetup", module::isEndpointSetup);
            call("setupEndpoint", promise -> module.setupEndpoint(CODE, promise));
            call("updateEndpoint", module::updateEndpoint);
            call("getEndpointInfo", module::getEndpointInfo);
            call("listMobileKeys", module::listMobileKeys);
            // The JS array [1] is the list of lock service codes; the module turns each one into a
            // key of the scan configuration's `lockServiceCodeUuids`.
            call("startReaderScan", promise -> module.startReaderScan(Arguments.fromList(Arrays.asList(1)), promise));
            call("stopReaderScan", module::stopReaderScan);
            call("unregisterEndpoint", module::unregisterEndpoint);
            // Destroyed before the looper is idled; after destruction, reader events no longer
            // reach JS.
            module.onCatalystInstanceDestroy();
            // Runs whatever is queued on the main looper, so that events posted there are recorded
            // before `getJSCalls` is counted.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("events sent to JS: " + context.getJSCalls().size());
            for (Object[] event : context.getJSCalls()) {
                System.out.println("event: " + Arrays.toString(event));
            }
        } finally {
            server.stop();
            System.clearProperty(Environment.SERVER_URL_PROPERTY);
        }
    }

    /** Calls one module method and prints how its promise settles. */
    private static void call(String name, GalneNexSeosModuleTest.Method method) throws Exception {
        // A rejection arrives as the Throwable that was passed to reject, and a resolution arrives
        // as the value; `instanceof` picks the label.
        Object outcome = GalneNexSeosModuleTest.settle(method);
        System.out.println(name + ": " + (outcome instanceof Throwable ? "rejected " : "resolved ") + outcome);
    }
}
