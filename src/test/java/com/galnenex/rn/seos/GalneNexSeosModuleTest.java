/*
 * Tests the module's methods as JavaScript calls them. Each method gets a Promise from `settle`,
 * which turns the result into a plain return value, or into the Throwable when the promise is
 * rejected. Every test starts a credential server for CODE and clears the installed API. Tests
 * then either leave the API unset, so that startup initializes it, or install `guardedKeys` and,
 * for scanning, a controller. Reader events go through `post`, which publishes on the EventBus and
 * idles the main looper so that delivery is finished before the test inspects `getJSCalls`.
 * `@After` undoes the shared process-wide state: the module's receiver, the installed API, the
 * default time zone and the server URL property.
 */
package com.galnenex.rn.seos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import app.secure.EventBridge;
import app.secure.EventBus;
import app.secure.LockHandler;
import app.secure.MobileKeysImpl;
import app.secure.MobileKeysProvider;
import app.secure.ReaderConnectionControllerImpl;
import app.secure.ReaderEventBuilder;
import app.secure.ScanService;
import app.secure.SecureElementTestSupport;
import app.secure.SessionFactory;
import app.secure.TaskExecutor;

import credentialserver.CredentialServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The module's methods as JavaScript calls them, through the stand-in bridge. */
@RunWith(RobolectricTestRunner.class)
public class GalneNexSeosModuleTest {
    private static final String CODE = "4ABC-DEFG-HJKL-MNPQ";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ReactApplicationContext context = new ReactApplicationContext(app);
    private final GalneNexSeosModule module = new GalneNexSeosModule(context);
    /**
     * The single reader used as the source of every posted connection event.
     */
    private final Reader reader = new Reader("00:11:22:33:44:55", 1, -50);
    /**
     * Captured at construction so that `stop` can restore it after the UTC test changes the
     * default.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();
    private CredentialServer server;

    @Before
    public void startServer() throws Exception {
        server = SecureElementTestSupport.startServer(CODE);
        // Clears any installed API, so that each test starts from an unset one; `stop` clears it
        // again.
        SecureElementTestSupport.setApi(null, null);
    }

    @After
    public void stop() {
        // Destroys the module's instance, so that a receiver registered in this test does not keep
        // delivering events into a later test.
        module.onCatalystInstanceDestroy();
        SecureElementTestSupport.setApi(null, null);
        TimeZone.setDefault(defaultZone);
        System.clearProperty(Environment.SERVER_URL_PROPERTY);
        server.stop();
    }

    @Test
    public void startupInitializesOnceAndRegistersOneReceiverAndJobsRejectAtTheInstallGuard() throws Exception {
        assertEquals("GalneNexSeos", module.getName());
        assertNull(settle(p -> module.startup("app", "1.0", p)));
        assertTrue(MobileKeysApi.getInstance().isInitialized());
        // A second startup also resolves with null. The single event posted next must then give
        // exactly one JS call, so a receiver registered twice would show as 2.
        assertNull(settle(p -> module.startup("app", "1.0", p)));
        post(ReaderEventBuilder.readerConnectionOpened(reader, OpeningType.TAP));
        assertEquals(1, context.getJSCalls().size());

        // With no API installed through `setApi`, `listMobileKeys` rejects with UNKNOWN_ERROR,
        // which is the install guard named in the test.
        Object failure = settle(module::listMobileKeys);
        assertEquals(InternalErrorCode.UNKNOWN_ERROR, ((MobileKeysException) failure).getErrorCode());
    }

    @Test
    public void readerConnectionEventsReachJavaScriptUntilTheInstanceIsDestroyed() throws Exception {
        SecureElementTestSupport.setApi(SecureElementTestSupport.guardedKeys(app), null);
        assertNull(settle(p -> module.startup("app", "1.0", p)));
        post(ReaderEventBuilder.readerConnectionOpened(reader, OpeningType.TAP));
        post(ReaderEventBuilder.readerConnectionClosed(reader,
                new OpeningResult(OpeningStatus.SUCCESS, new byte[] {(byte) 0xFF, 1}, OpeningType.TAP)));
        post(ReaderEventBuilder.readerConnectionFailed(reader, OpeningType.TAP, OpeningStatus.TIMED_OUT));
        // The event posted after destruction is not recorded, which is why exactly 3 calls are
        // expected.
        module.onCatalystInstanceDestroy();
        post(ReaderEventBuilder.readerConnectionOpened(reader, OpeningType.TAP));

        List<Object[]> calls = context.getJSCalls();
        assertEquals(3, calls.size());
        // Each recorded call is [method, event name, payload map]. Here the method is "emit" and
        // the event name is the module's own constant.
        assertEquals(Arrays.asList("emit", module.getConstants().get("EV_READER_CONNECTION_OPENED")),
                Arrays.asList(calls.get(0)).subList(0, 2));
        assertEquals("TAP", ((WritableMap) calls.get(0)[2]).get("type"));
        assertEquals(module.getConstants().get("EV_READER_CONNECTION_CLOSED"), calls.get(1)[1]);
        WritableMap closed = (WritableMap) calls.get(1)[2];
        assertEquals("SUCCESS", closed.get("status"));
        assertEquals(Arrays.asList(-1, 1), closed.get("payload"));
        assertEquals(module.getConstants().get("EV_READER_CONNECTION_FAILED"), calls.get(2)[1]);
        assertEquals("TIMED_OUT", ((WritableMap) calls.get(2)[2]).get("status"));
    }

    @Test
    public void endpointJobsResolveAgainstTheServerWithKeyDatesInUtcUntilUnregistered() throws Exception {
        // With the default zone at GMT+02:00, a date formatted in local time would read 02:00
        // instead of 00:00Z, so the date assertions prove that UTC is used.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        SecureElementTestSupport.setApi(SecureElementTestSupport.guardedKeys(app), null);
        // A code the server was not started with is rejected with UNKNOWN_INVITATION_CODE and
        // leaves no endpoint set up.
        Object failure = settle(p -> module.setupEndpoint("4XYZ-DEFG-HJKL-MNPQ", p));
        assertEquals(InternalErrorCode.UNKNOWN_INVITATION_CODE, ((MobileKeysException) failure).getErrorCode());
        assertEquals(false, settle(module::isEndpointSetup));

        assertNull(settle(p -> module.setupEndpoint(CODE, p)));
        assertEquals(true, settle(module::isEndpointSetup));
        assertEquals("endpoint-1", ((WritableMap) settle(module::getEndpointInfo)).get("endpointId"));
        assertNull(settle(module::updateEndpoint));
        WritableMap key = (WritableMap) ((List<?>) settle(module::listMobileKeys)).get(0);
        assertEquals("Front door", key.get("label"));
        assertEquals("Example Corp", key.get("issuer"));
        assertEquals("2025-01-01T00:00:00Z", key.get("beginDate"));
        assertEquals("2026-12-31T00:00:00Z", key.get("endDate"));
        // After unregistering, the endpoint is gone, no keys are listed, and an update is rejected
        // with UNKNOWN_ERROR whose message carries the server's 401 status.
        assertNull(settle(module::unregisterEndpoint));
        assertEquals(false, settle(module::isEndpointSetup));
        assertEquals(Arrays.asList(), settle(module::listMobileKeys));
        failure = settle(module::updateEndpoint);
        assertEquals(InternalErrorCode.UNKNOWN_ERROR, ((MobileKeysException) failure).getErrorCode());
        assertTrue(((MobileKeysException) failure).getMessage().contains("status code 401"));
    }

    @Test
    public void startReaderScanShowsTheOngoingNotificationWithTheGivenCodesUntilStopped() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        MobileKeysProvider keys = SecureElementTestSupport.guardedKeys(app);
        // Built on the main looper and on the session keys of the same guarded keys, so that the
        // module's scan runs against the credentials installed here.
        ReaderConnectionControllerImpl controller = new ReaderConnectionControllerImpl(app,
                new ScanConfiguration.Builder(new OpeningTrigger[0], 9).build(),
                new TaskExecutor(Looper.getMainLooper()), new EventBridge(), new LockHandler(), new SessionFactory(),
                ((MobileKeysImpl) keys.getMobileKeys()).getSessionKeys());
        SecureElementTestSupport.setApi(keys, controller);

        // The JS array [1, 2] becomes the lock service codes, and they are kept in the order
        // given, as the next assertion checks.
        assertNull(settle(p -> module.startReaderScan(Arguments.fromList(Arrays.asList(1, 2)), p)));
        assertEquals(Arrays.asList(1, 2), new ArrayList<>(controller.getScanConfiguration().lockServiceCodeUuids().keySet()));
        // Robolectric records a started service without running it. The test therefore takes the
        // started intent and builds ScanService itself, so that `onCreate` and `onStartCommand`
        // (flags 0, start id 1) post the notification.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ScanService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The scan notification must be ongoing, so that the user cannot swipe it away while
        // scanning runs.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        assertNull(settle(module::stopReaderScan));
        // `stopReaderScan` must stop ScanService itself, which is checked through the component of
        // the next stopped service.
        assertEquals(ScanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Posts on the main looper's EventBus and idles that looper, so that the module's receiver has
     * already emitted to JS when this returns.
     */
    private void post(ReaderEventBuilder event) {
        EventBus.getInstance(app).post(event, ReaderEventBuilder.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A module method reduced to its Promise argument. Methods that take only a promise fit as
     * method references, and the others are wrapped in lambdas.
     */
    interface Method {
        void call(Promise promise);
    }

    /** Calls the method and waits up to 10 s for its promise: the resolved value, or the rejection's error. */
    static Object settle(Method method) throws Exception {
        // `resolve` and `reject` complete the same future. A rejection is stored as its Throwable,
        // so callers tell the two apart by casting or by `instanceof`.
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        method.call(new Promise() {
            @Override
            public void resolve(Object value) {
                outcome.complete(value);
            }

            @Override
            public void reject(Throwable error) {
                outcome.complete(error);
            }
        });
        // Returns at once if the promise was settled during `call`. If neither `resolve` nor
        // `reject` runs within 10 s, `get` throws TimeoutException and the test fails.
        return outcome.get(10, TimeUnit.SECONDS);
    }
}
