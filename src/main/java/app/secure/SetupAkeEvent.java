/*
 * Builds the tracking event for one setup AKE step, choosing the event kind from the step index.
 * Its details carry the HTTP status and, under the status key, 0 on success or the internal error
 * code's name on failure.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

import java.util.AbstractMap;

public class SetupAkeEvent extends TrackingEvent
{
    private static final int MAX_INDEX = 2;
    private static final String HTTP_STATUS_KEY = "HTTP status";
    private static final String STATUS_KEY = "Status";

    public SetupAkeEvent(int httpStatus, int akeIndex)
    {
        super(setupStage(akeIndex), new AbstractMap.SimpleEntry<>(HTTP_STATUS_KEY, httpStatus), new AbstractMap.SimpleEntry<>(STATUS_KEY, 0));
    }

    public SetupAkeEvent(int httpStatus, int akeIndex, InternalErrorCode internalErrorCode)
    {
        super(setupStage(akeIndex), new AbstractMap.SimpleEntry<>(HTTP_STATUS_KEY, httpStatus), new AbstractMap.SimpleEntry<>(STATUS_KEY, internalErrorCode.name()));
    }

    /**
     * Any index above 2 maps to SETUP_AKE_OVERFLOW, while an index of 0 to 2 builds a name such as
     * SETUP_AKE_1 for fromName to look up.
     */
    private static EventInfo.EventKind setupStage(int akeIndex)
    {
        if (akeIndex > MAX_INDEX) {
            return EventInfo.EventKind.SETUP_AKE_OVERFLOW;
        }
        return EventInfo.EventKind.fromName("SETUP_AKE_" + akeIndex);
    }
}
