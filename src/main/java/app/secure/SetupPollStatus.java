/*
 * Records a SETUP_PERSONALIZE tracking event that holds the HTTP status, a status value and the
 * poll count. The first constructor stores the integer 0 as the status, while the second stores
 * the error code's name, so the type of the Status value depends on which constructor is used.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

import java.util.AbstractMap;

public class SetupPollStatus extends TrackingEvent {
    private static final String STATUS_KEY = "Status";
    private static final String HTTP_STATUS_KEY = "HTTP status";
    private static final String POLL_COUNT_KEY = "Poll count";

    public SetupPollStatus(int httpStatus, int pollCount) {
        super(EventInfo.EventKind.SETUP_PERSONALIZE,
                new AbstractMap.SimpleEntry<>(HTTP_STATUS_KEY, httpStatus),
                new AbstractMap.SimpleEntry<>(STATUS_KEY, 0),
                new AbstractMap.SimpleEntry<>(POLL_COUNT_KEY, pollCount));
    }

    /**
     * errorCode must not be null, since name() is called on it.
     */
    public SetupPollStatus(int httpStatus, InternalErrorCode errorCode, int pollCount) {
        super(EventInfo.EventKind.SETUP_PERSONALIZE,
                new AbstractMap.SimpleEntry<>(HTTP_STATUS_KEY, httpStatus),
                new AbstractMap.SimpleEntry<>(STATUS_KEY, errorCode.name()),
                new AbstractMap.SimpleEntry<>(POLL_COUNT_KEY, pollCount));

    }
}
