/*
 * Tracking event of the SETUP_CDM kind carrying two entries, the HTTP status code and a status
 * value.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

import java.util.AbstractMap;

public class HttpStatusError extends TrackingEvent {

    private static final String STATUS_KEY = "Status";
    private static final String HTTP_STATUS_KEY = "HTTP status";

    public HttpStatusError(int httpStatus) {
        super(EventInfo.EventKind.SETUP_CDM,
                new AbstractMap.SimpleEntry<String, Object>(HTTP_STATUS_KEY, httpStatus),
                new AbstractMap.SimpleEntry<String, Object>(STATUS_KEY, 0));
    }

    /**
     * Status holds the error code's constant name as a String here, whereas the other constructor
     * stores the Integer 0.
     */
    public HttpStatusError(int httpStatus, InternalErrorCode errorCode) {
        super(EventInfo.EventKind.SETUP_CDM,
                new AbstractMap.SimpleEntry<String, Object>(HTTP_STATUS_KEY, httpStatus),
                new AbstractMap.SimpleEntry<String, Object>(STATUS_KEY, errorCode.name()));
    }
}
