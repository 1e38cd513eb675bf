/*
 * Decides which tracking events may be reported, using a set of event names stored in shared
 * preferences and refreshed from a server. Construction derives a per-device URL, loads the stored
 * set, and then starts a background GET. A successful GET replaces both the in-memory throttle and
 * the stored set. isEventEnabled reads whichever throttle is current, so its answer can change
 * once the request finishes. The second constructor takes the HTTP client and server URL directly
 * instead of building them from the Context.
 */
package app.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.assaabloy.mobilekeys.api.internal.statistics.EventThrottle;
import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventThrottleManager {

    private static final Logger LOG = LoggerFactory.getLogger(EventThrottleManager.class);

    private static final String EVENT_NAMES_DIR = "event-names";
    private static final String EVENT_THROTTLE_KEY = "eventThrottleConfig";

    private final String clientId;
    private final String eventNamesUrl;

    private final SharedPreferences prefs;
    private final HttpClient httpClient;

    /**
     * Reassigned from the background task after construction, so readers see either the stored set
     * or the fetched one.
     */
    private EventThrottle throttle;

    public EventThrottleManager(Context context, String clientId) {

        // clientId must be set before resolveUrl runs, because eventNamesPath appends it to the
        // URL path.
        this.clientId = clientId;

        this.eventNamesUrl = resolveUrl(AppContextUtil.getServerUrl(context));

        this.prefs = PreferencesUtil.getSharedPreferences(context);

        this.httpClient = new DefaultHttpClient();

        // Runs last because it reads prefs, eventNamesUrl and httpClient, which are assigned
        // above.
        loadThrottle();
    }

    public EventThrottleManager(Context context, String clientId, HttpClient httpClient, String serverUrl) {

        this.clientId = clientId;

        this.eventNamesUrl = resolveUrl(serverUrl);

        this.prefs = PreferencesUtil.getSharedPreferences(context);

        this.httpClient = httpClient;

        loadThrottle();
    }

    private String resolveUrl(String serverUrl) {

        try {
            final URL url = new URL(serverUrl);
            // Keeps protocol, host and port, drops query and fragment, and appends the device
            // path. For example, base path "/api/" with "event-names/Maker/Model/10/c1/" gives
            // "/api/event-names/Maker/Model/10/c1/". The multi-argument URI constructor
            // percent-encodes characters such as spaces in the model name.
            return new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath() + eventNamesPath(), null, null).toURL().toExternalForm();
        }
        catch (MalformedURLException | URISyntaxException e) {
            // A null URL makes loadThrottle skip the network refresh and rely on the stored or
            // default set.
            return null;
        }
    }

    private String eventNamesPath() {

        return new StringBuilder()
                .append(EVENT_NAMES_DIR).append("/")
                .append(Build.MANUFACTURER).append("/")
                .append(Build.MODEL).append("/")
                .append(Build.VERSION.RELEASE).append("/")
                .append(clientId).append("/")
                .toString();
    }

    public boolean isEventEnabled(EventInfo eventInfo) {

        // The match is on the event name string, so an event is enabled only when its name is in
        // the current set.
        return throttle.getEvents().contains(eventInfo.getEventType().getEventName());
    }

    private void loadThrottle() {

        // The default set is used only when no set has been stored under EVENT_THROTTLE_KEY.
        this.throttle = new EventThrottle(prefs.getStringSet(EVENT_THROTTLE_KEY, defaultThrottleEvents()));

        if (eventNamesUrl != null) {
            AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        final HttpResponse response = httpClient.sendRequest(eventNamesUrl, null, HttpClient.HttpMethod.GET);
                        // On a non-successful response, or on ApduTransportException, the throttle
                        // loaded from preferences stays in place.
                        if (response.isSuccessful()) {
                            throttle = new Gson().fromJson(response.getBody(), EventThrottle.class);
                            // apply() writes asynchronously, and the fetched set becomes the
                            // starting set for the next construction.
                            prefs.edit().putStringSet(EVENT_THROTTLE_KEY, throttle.getEvents()).apply();
                        }
                    } catch (ApduTransportException e) {
                        // the stored throttle configuration stays in use
                    }
                    return null;
                }
            };

            executeTask(task);
        }
    }

    public void executeTask(AsyncTask<Void, Void, Void> task) {

        // Uses the thread-pool executor rather than AsyncTask's serial default, so this request
        // does not queue behind other tasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    private Set<String> defaultThrottleEvents() {

        final Set<String> defaultNames = new HashSet<>();
        // Adds every EventKind name, so with nothing stored, every event is enabled.
        for (EventInfo.EventKind eventType : EventInfo.EventKind.values()) {
            defaultNames.add(eventType.getEventName());
        }
        return defaultNames;
    }
}
