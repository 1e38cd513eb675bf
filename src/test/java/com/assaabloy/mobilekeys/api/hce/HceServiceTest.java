/*
 * Sends reader APDUs to HceService.processCommandApdu and watches the HceConnectionEvent posts on
 * the EventBus. The MobileKeysApi singleton is set by reflection through setApi: it is cleared
 * before and after each test, or pointed at guardedKeys for an element with applets installed. The
 * tests check the answers and events with the API present, with it absent, and with the screen
 * off.
 */
package com.assaabloy.mobilekeys.api.hce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.nfc.cardemulation.HostApduService;
import android.os.Looper;
import android.os.PowerManager;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.secure.EventBus;
import app.secure.SecureElementTestSupport;

/** A reader's APDUs through the HCE service, behind the install guard. */
@RunWith(RobolectricTestRunner.class)
public class HceServiceTest {
    /**
     * A select by name with an 11-byte AID, given by the 0B length byte.
     */
    private static final String SELECT_SEOS = "00A404000BA000000440000601000101";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<HceConnectionEvent> events = new ArrayList<>();
    private final EventBus.Subscriber<HceConnectionEvent> subscriber = events::add;

    @Before
    public void subscribe() {
        // Clears any API left by another test before subscribing.
        SecureElementTestSupport.setApi(null, null);
        EventBus.getInstance(context).subscribe(HceConnectionEvent.class, subscriber);
    }

    @After
    public void reset() {
        EventBus.getInstance(context).unsubscribe(subscriber);
        SecureElementTestSupport.setApi(null, null);
    }

    private static ServiceController<HceService> service() {
        return Robolectric.buildService(HceService.class).create();
    }

    /**
     * Idles the main looper after each APDU so that events it posted are in the list before the
     * caller asserts; a null answer stays null.
     */
    private String send(HceService service, String apdu) {
        byte[] answer = service.processCommandApdu(HexUtils.toBytes(apdu), null);
        shadowOf(Looper.getMainLooper()).idle();
        return answer == null ? null : HexUtils.toHex(answer);
    }

    @Test
    public void aSeosSelectOpensTheSessionAndReadsAnswerFromTheApplet() {
        HceService service = service().get();
        // Set after service() has already run onCreate, which the select below relies on.
        SecureElementTestSupport.setApi(SecureElementTestSupport.guardedKeys(context), null);

        // The API came up after the service was created: the session still reaches the applet.
        assertEquals("6F0D840BA0000004400006010001019000", send(service, SELECT_SEOS));
        assertEquals(HceConnectionEvent.Type.OPENED, events.get(0).getType());
        // Puts an ADF whose label field 8004446F6F72 the list answer is then expected to contain.
        assertEquals("9000", send(service, "00DB3FFF0B61090601018004446F6F72"));
        String list = send(service, "80A6000100");
        assertTrue(list, list.startsWith("6109060101") && list.contains("8004446F6F72") && list.endsWith("9000"));

        // Only the answers that are not 9000 are posted as info.
        assertEquals(1, events.size());
        // Selecting an AID that is not installed is answered 6A82, which is posted as a
        // KEY_NOT_FOUND info event.
        assertEquals("6A82", send(service, "00A4040005A000000001"));
        assertEquals(HceConnectionEvent.Type.INFO, events.get(1).getType());
        assertEquals(HceConnectionEvent.HceConnectionInfoType.KEY_NOT_FOUND, events.get(1).getInfoType());

        // Deactivation posts CLOSED with the reason the system passed in.
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HceConnectionEvent.Type.CLOSED, events.get(2).getType());
        assertEquals(HostApduService.DEACTIVATION_LINK_LOSS, events.get(2).getReason());
    }

    @Test
    public void withoutTheApiTheReaderGetsFileNotFoundAndWithTheScreenOffNothing() {
        HceService service = service().get();
        // With the API cleared, the select is answered 6A82 and no event is posted, as the empty
        // list below shows.
        assertEquals("6A82", send(service, SELECT_SEOS));

        SecureElementTestSupport.setApi(SecureElementTestSupport.guardedKeys(context), null);
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        // With the screen off, the service gives no answer at all.
        assertNull(send(service, SELECT_SEOS));
        assertTrue(events.isEmpty());
    }
}
