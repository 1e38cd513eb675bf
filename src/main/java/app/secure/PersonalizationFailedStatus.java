/*
 * Builds a PERSONALIZATION_FAILED tracking event whose attributes hold the failing exception's
 * printed stack trace and its error code name. Each event reports a failure count metric of 1.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;

public class PersonalizationFailedStatus extends TrackingEvent {
    private static final String DETAILS_KEY = "Details";
    private static final String STATUS_KEY = "Status";
    private static final String FAILED_COUNT_KEY = "Personalization failed count";

    public PersonalizationFailedStatus(ApiException errorDetails) {
        // A null exception gives empty strings for both the details and the status.
        super(EventInfo.EventKind.PERSONALIZATION_FAILED,
                new AbstractMap.SimpleEntry<>(DETAILS_KEY, stackTraceOf(errorDetails)),
                new AbstractMap.SimpleEntry<>(STATUS_KEY, errorDetails != null ? errorDetails.getErrorCode().name() : ""));
    }

    private static String stackTraceOf(Exception e) {
        if (e == null) {
            return "";
        }
        // printStackTrace writes into the StringWriter through the PrintWriter, so the whole
        // trace, including causes, becomes one string.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    @Override
    public Map<String, ? extends Number> getMetrics() {
        // The map is a fixed singleton holding 1 for every instance.
        return Collections.singletonMap(FAILED_COUNT_KEY, 1);
    }
}
