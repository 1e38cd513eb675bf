/*
 * Builds a live list of BLE readers keyed by address. Each sighting passes through toReader, and
 * between startScanning and stopScanning a check that reschedules itself on the task scheduler
 * prunes the map about once a second. The map keeps insertion order, so listReaders returns
 * readers in order of first sighting. Each address keeps one signal filter from its first sighting
 * until it is dropped, so its RSSI is smoothed across sightings while the Reader object is rebuilt
 * each time.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;

/**
 * Keeps the readers in range. Each sighting updates its reader with the filtered signal; a reader
 * not seen for READER_TIMEOUT_MS, or whose lock service code is no longer configured, goes out of
 * range. The listeners hear each reader come, change and go, and when the first comes and the last
 * goes.
 */
public class Connector {
    /**
     * A reader is dropped at the first check that finds at least this much time since its last
     * sighting. With checks about a second apart, it leaves between 3 and roughly 4 seconds after
     * it was last seen.
     */
    private static final long READER_TIMEOUT_MS = 3000;
    private static final long CHECK_INTERVAL_MS = 1000;

    private static class Sighting {
        final IntUnaryOperator filter;
        Reader reader;
        long lastSeen;

        Sighting(IntUnaryOperator filter) {
            this.filter = filter;
        }
    }

    private final ScanConfiguration configuration;
    private final TaskScheduler scheduler;
    private final ReaderEvents.Listener readerListener;
    private final ScanListener rangeListener;
    private final SignalFilterCreator filterCreator;
    private final Map<String, Sighting> readers = new LinkedHashMap<>();
    private final Runnable check = new Runnable() {
        public void run() {
            dropStaleReaders(false);
            scheduler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    public Connector(ScanConfiguration configuration, TaskScheduler scheduler, ReaderEvents.Listener readerListener,
                     ScanListener rangeListener, SignalFilterCreator filterCreator) {
        this.configuration = configuration;
        this.scheduler = scheduler;
        this.readerListener = readerListener;
        this.rangeListener = rangeListener;
        this.filterCreator = filterCreator;
    }

    public Reader toReader(ReaderSessionInfo info) {
        Sighting sighting = readers.get(info.address());
        boolean appeared = sighting == null;
        if (appeared) {
            sighting = new Sighting(filterCreator.createFilter());
            readers.put(info.address(), sighting);
        }
        sighting.reader = new Reader(info.address(), info.getLockServiceCode(), sighting.filter.applyAsInt(info.getRssi()));
        // Elapsed realtime is monotonic, so lastSeen ages correctly even if the wall clock is
        // changed.
        sighting.lastSeen = SystemClock.elapsedRealtime();
        if (appeared) {
            readerListener.onReaderAppeared(sighting.reader);
            // A size of 1 right after a put means the map was empty, so onReadersInRange fires
            // only for the first reader of a run.
            if (readers.size() == 1) {
                rangeListener.onReadersInRange();
            }
        } else {
            readerListener.onReaderUpdated(sighting.reader);
        }
        return sighting.reader;
    }

    public List<Reader> listReaders() {
        List<Reader> list = new ArrayList<>();
        for (Sighting sighting : readers.values()) {
            list.add(sighting.reader);
        }
        return list;
    }

    /**
     * With all set, every reader goes out of range.
     */
    private void dropStaleReaders(boolean all) {
        long now = SystemClock.elapsedRealtime();
        boolean dropped = false;
        // Removal goes through the iterator, which lets entries leave the map during the loop.
        for (Iterator<Sighting> it = readers.values().iterator(); it.hasNext(); ) {
            Sighting sighting = it.next();
            if (all || now - sighting.lastSeen >= READER_TIMEOUT_MS
                    || !configuration.lockServiceCodeUuids().containsKey(sighting.reader.getLockServiceCode())) {
                it.remove();
                dropped = true;
                readerListener.onReaderDisappeared(sighting.reader);
            }
        }
        // Only a pass that removed something reports an empty map, so checks that run with no
        // readers stay silent.
        if (dropped && readers.isEmpty()) {
            rangeListener.onNoReadersInRange();
        }
    }

    public void startScanning() {
        // Cancelling first keeps a repeated call from starting a second check chain.
        scheduler.cancel(check);
        scheduler.postDelayed(check, CHECK_INTERVAL_MS);
    }

    /**
     * Every reader goes out of range with the scan.
     */
    public void stopScanning() {
        scheduler.cancel(check);
        dropStaleReaders(true);
    }

    public void close() {
        stopScanning();
    }
}
