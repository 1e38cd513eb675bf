/*
 * Robolectric tests of AnalyticsTracker and EventThrottleManager against a local CredentialServer,
 * whose URL goes into the system property that Environment.fromSystemProperty reads. Each test
 * sets which event names the server enables, drives a tracker or a manager, and then reads what
 * Mixpanel queued. The OfflineMixpanel shadow keeps Mixpanel from posting, so tracked events stay
 * in its SQLite events table, which trackedEvents polls.
 */
package app.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.mixpanel.android.util.HttpService;
import com.mixpanel.android.util.OfflineMode;

import credentialserver.CredentialServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.mixpanel.android.util", shadows = AnalyticsTrackerTest.OfflineMixpanel.class)
public class AnalyticsTrackerTest {

    /** Keeps the real Mixpanel off the network: no lookup of its host, and never online to post its queue. */
    @Implements(HttpService.class)
    public static class OfflineMixpanel {
        @Implementation
        protected void checkIsMixpanelBlocked() {
        }

        @Implementation
        protected boolean isOnline(Context context, OfflineMode offlineMode) {
            // Returning false leaves each tracked event in the local events table, where
            // trackedEvents reads it.
            return false;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private CredentialServer server;

    @Before
    public void startServer() throws IOException {
        // as the app's manifest, merged with Mixpanel's, grants it
        PackageInfo app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // The two arrays run in parallel: the flag at index 0 grants the permission at index 0.
        app.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        app.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        // the event names are fetched before the constructors return
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The invitation code starts with 4, which InvitationCode.environmentFromCode turns into
        // 4, the CUSTOM_CODE of the environment that fromSystemProperty builds from this server's
        // URL.
        server = new CredentialServer(0, "4ABC-DEFG-HJKL-MNPQ", Collections.emptyList());
        server.start();
        System.setProperty(Environment.SERVER_URL_PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        // Clearing the property before the server stops means it never names a stopped server, and
        // the next test starts without it.
        System.clearProperty(Environment.SERVER_URL_PROPERTY);
        server.stop();
    }

    @Test
    public void enabledEventReachesMixpanelWithItsPropertiesAndDisabledOneIsDropped() throws Exception {
        // Only SETUP_CDM is enabled, so the SetupPollStatus event is dropped and only the
        // HttpStatusError one, tracked as SETUP_CDM, reaches the queue; trackedEvents(1) would
        // fail if both were in the queue by then.
        server.enableEvents(Set.of("SETUP_CDM"));
        AnalyticsTracker tracker = tracker();
        tracker.onEvent(new SetupPollStatus(200, 1));
        tracker.onEvent(new HttpStatusError(503, InternalErrorCode.SERVER_COMMUNICATION_FAILED));

        JSONObject event = trackedEvents(1).get(0);
        assertEquals("SETUP_CDM", event.getString("event"));
        assertEquals(503, event.getJSONObject("properties").getInt("HTTP status"));
        assertEquals("SERVER_COMMUNICATION_FAILED", event.getJSONObject("properties").getString("Status"));
    }

    @Test
    public void failedFetchKeepsTheStoredNamesOrEnablesAll() {
        EventInfo enabled = new HttpStatusError(200);
        EventInfo disabled = new SetupPollStatus(200, 1);
        String unreachable = "http://127.0.0.1:1/";
        // The fetch from this unreachable URL fails, and with no names stored yet the manager
        // treats every event as enabled.
        assertTrue(new EventThrottleManager(context, "app", new DefaultHttpClient(), unreachable).isEventEnabled(disabled));

        server.enableEvents(Set.of("SETUP_CDM"));
        // This successful fetch stores SETUP_CDM as the only enabled name for "app"; the next
        // manager's fetch fails and falls back to those stored names instead of enabling all.
        new EventThrottleManager(context, "app", new DefaultHttpClient(), server.url());
        EventThrottleManager offline = new EventThrottleManager(context, "app", new DefaultHttpClient(), unreachable);
        assertTrue(offline.isEventEnabled(enabled));
        assertFalse(offline.isEventEnabled(disabled));
    }

    @Test
    public void installIdIsMadeOnceAndKept() throws Exception {
        // Each call builds a new tracker, so a matching $user_id shows the install id is stored
        // and reused rather than made per tracker.
        tracker().onEvent(new HttpStatusError(200));
        tracker().onEvent(new HttpStatusError(200));

        List<JSONObject> events = trackedEvents(2);
        String installId = events.get(0).getJSONObject("properties").getString("$user_id");
        assertEquals(installId, events.get(1).getJSONObject("properties").getString("$user_id"));
    }

    @Test
    public void startupIsTrackedOnlyWhenItsStatusChanges() throws Exception {
        AnalyticsTracker tracker = tracker();
        // The repeated status 1 adds no event, so the queue holds statuses 1 and 2 and then the
        // SETUP_CDM event, in the order of the table's _id.
        tracker.onStatus("user", 1);
        tracker.onStatus("user", 1);
        tracker.onStatus("user", 2);
        tracker.onEvent(new HttpStatusError(200));

        List<JSONObject> events = trackedEvents(3);
        assertEquals(1, events.get(0).getJSONObject("properties").getInt("Status"));
        assertEquals(2, events.get(1).getJSONObject("properties").getInt("Status"));
        assertEquals("SETUP_CDM", events.get(2).getString("event"));
    }

    private AnalyticsTracker tracker() {
        // The gate always reports ready, and whenReady never calls its listener.
        return new AnalyticsTracker(context, new DeviceInfo(context), new ConnectionGate() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void onConnected() {
            }

            @Override
            public void whenReady(ConnectionGateListener listener) {
            }
        }, "app");
    }

    /** The tracker's events in Mixpanel's queue, once there are count of them. */
    private List<JSONObject> trackedEvents(int count) throws InterruptedException, JSONException {
        // These are the names of every EventKind; rows in Mixpanel's queue with any other event
        // name are skipped.
        Set<String> kinds = new HashSet<>();
        for (EventInfo.EventKind kind : EventInfo.EventKind.values()) {
            kinds.add(kind.getEventName());
        }
        List<JSONObject> events = new ArrayList<>();
        // Polls up to 100 times, 50 ms apart (about 5 seconds), rereading the whole table each
        // time, and stops as soon as at least count events are found; the assertion then demands
        // exactly count.
        for (int tries = 0; events.size() < count && tries < 100; tries++) {
            Thread.sleep(50);
            events.clear();
            try (SQLiteDatabase database = SQLiteDatabase.openDatabase(context.getDatabasePath("mixpanel").getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor rows = database.rawQuery("SELECT data FROM events ORDER BY _id", null)) {
                while (rows.moveToNext()) {
                    JSONObject event = new JSONObject(rows.getString(0));
                    if (kinds.contains(event.getString("event"))) {
                        events.add(event);
                    }
                }
            } catch (SQLiteException notYetMade) {
                // Mixpanel's worker has not made its queue yet
            }
        }
        assertEquals(count, events.size());
        return events;
    }
}
