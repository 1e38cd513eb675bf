/*
 * Robolectric test of Connector's reader list: each listener is a proxy that records only the
 * names of the methods called on it, readers are fed in through toReader, and idling the main
 * looper lets an unseen reader expire.
 */
package app.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {
    private final List<String> heard = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private <T> T recording(Class<T> type) {
        // Every call returns null, so these proxies suit only methods that return void or an
        // object.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            heard.add(method.getName());
            return null;
        });
    }

    @Test
    public void aReaderComesIsFilteredAndGoesWhenNoLongerSeen() {
        ScanConfiguration configuration = new ScanConfiguration.Builder(new OpeningTrigger[0], 1).build();
        Connector connector = new Connector(configuration, new TaskExecutor(Looper.getMainLooper()),
                recording(ReaderEvents.Listener.class), recording(ScanListener.class), new SignalFilterCreator());
        connector.startScanning();

        connector.toReader(new ReaderSessionInfo("00:11:22:33:44:55", 1, -60));
        // The second sighting at -40 after one at -60 reports -50, the mean of the two.
        assertEquals(-50, connector.toReader(new ReaderSessionInfo("00:11:22:33:44:55", 1, -40)).getRssi());
        assertEquals(List.of("onReaderAppeared", "onReadersInRange", "onReaderUpdated"), heard);

        // Four seconds with no sighting removes the reader, which adds the disappeared and
        // no-readers-in-range calls after the first three names.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(List.of("onReaderDisappeared", "onNoReadersInRange"), heard.subList(3, 5));
        assertTrue(connector.listReaders().isEmpty());
    }
}
