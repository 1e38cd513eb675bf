/*
 * Checks that ReaderConnectionCallback forwards reader events posted on the app's EventBus under
 * ReaderEventBuilder to its listener, and stops after unregisterReceiver. The listener records the
 * type, result or status it receives, so the list shows both the order of the events and which
 * callback ran.
 */
package com.assaabloy.mobilekeys.api.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.secure.EventBus;
import app.secure.ReaderEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class ReaderConnectionCallbackTest {

    @Test
    public void theRegisteredListenerHearsEachConnectionEventUntilUnregistered() {
        Context context = RuntimeEnvironment.getApplication();
        final List<Object> heard = new ArrayList<>();
        ReaderConnectionCallback callback = new ReaderConnectionCallback(context);
        callback.registerReceiver(new ReaderConnectionListener() {
            public void onReaderConnectionOpened(Reader reader, OpeningType type) { heard.add(type); }
            public void onReaderConnectionClosed(Reader reader, OpeningResult result) { heard.add(result); }
            public void onReaderConnectionFailed(Reader reader, OpeningType type, OpeningStatus status) { heard.add(status); }
        });
        Reader reader = new Reader("00:11:22:33:44:55", 1, -50);
        EventBus bus = EventBus.getInstance(context);

        // Events posted under the ReaderEventBuilder class key are the ones the callback receives.
        bus.post(ReaderEventBuilder.readerConnectionOpened(reader, OpeningType.TAP), ReaderEventBuilder.class);
        bus.post(ReaderEventBuilder.readerConnectionClosed(reader, new OpeningResult(OpeningStatus.SUCCESS, new byte[] {1}, OpeningType.TAP)), ReaderEventBuilder.class);
        bus.post(ReaderEventBuilder.readerConnectionFailed(reader, OpeningType.TAP, OpeningStatus.TIMED_OUT), ReaderEventBuilder.class);
        // Runs the main looper's queued work so the three posts are handled while the listener is
        // still registered.
        shadowOf(Looper.getMainLooper()).idle();
        callback.unregisterReceiver();
        bus.post(ReaderEventBuilder.readerConnectionFailed(reader, OpeningType.TAP, OpeningStatus.BUSY), ReaderEventBuilder.class);
        // Idles the looper again so that a delivery after unregistering would show up as a fourth
        // entry.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, heard.size());
        assertEquals(OpeningType.TAP, heard.get(0));
        // The payload given to OpeningResult reaches onReaderConnectionClosed intact.
        assertArrayEquals(new byte[] {1}, ((OpeningResult) heard.get(1)).getStatusPayload());
        assertEquals(OpeningStatus.TIMED_OUT, heard.get(2));
    }
}
