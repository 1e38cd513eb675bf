/*
 * Checks that ProtocolLog numbers consecutive AKE setup commands SETUP_AKE_0 to SETUP_AKE_2 and
 * reports the fourth with the shared SETUP_AKE_OVERFLOW kind, collecting the kinds through an
 * event callback.
 */
package app.secure;

import static org.junit.Assert.assertEquals;

import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProtocolLogTest {

    @Test
    public void akeCommandsPastTheThirdShareTheOverflowKind() {
        List<EventInfo.EventKind> kinds = new ArrayList<>();
        ProtocolLog log = new ProtocolLog(new NoOpCallback() {
            @Override
            public void onEvent(EventInfo eventInfo) {
                kinds.add(eventInfo.getEventType());
            }
        });
        // Only commandType is set in the parsed command; that field selects the AKE event kinds.
        SetupCommand ake = new Gson().fromJson("{\"commandType\":\"AKE\"}", SetupCommand.class);
        // Four commands, one more than the three numbered kinds.
        for (int i = 0; i < 4; i++) {
            log.logCommand(ake, 200);
        }
        assertEquals(List.of(EventInfo.EventKind.SETUP_AKE_0, EventInfo.EventKind.SETUP_AKE_1,
                EventInfo.EventKind.SETUP_AKE_2, EventInfo.EventKind.SETUP_AKE_OVERFLOW), kinds);
    }
}
