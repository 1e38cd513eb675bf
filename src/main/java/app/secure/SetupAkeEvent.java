package app.secure;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

import java.util.AbstractMap;

public class SetupAkeEvent extends TrackingEvent
{
    private static final int MAX_INDEX = 2;
    private static final String HTTP_STATUS_KEY = "HTTP status";
    private static final String STATUS_KEY = "Status";

    public SetupAkeEvent(int httpStatus, int retryCount)
    {
        super(setupStage(retryCount), new AbstractMap.SimpleEntry<>(HTTP_STATUS_KEY, httpStatus), new AbstractMap.SimpleEntry<>(STATUS_KEY, 0));
    }

    public SetupAkeEvent(int httpStatus, int retryCount, InternalErrorCode internalErrorCode)
    {
        super(setupStage(retryCount), new AbstractMap.SimpleEntry<>(HTTP_STATUS_KEY, httpStatus), new AbstractMap.SimpleEntry<>(STATUS_KEY, internalErrorCode.name()));
    }

    private static EventInfo.EventKind setupStage(int retryCount)
    {
        if (retryCount > 2) {
            return EventInfo.EventKind.SETUP_AKE_OVERFLOW;
        }
        return EventInfo.EventKind.fromName("SETUP_AKE_" + retryCount);
    }
}
