/*
 * Captures one reader connection event as an immutable value and later replays it on a listener.
 * Each factory fills a different set of fields, and deliverTo chooses the callback from which
 * fields are set: a result means closed, otherwise a failure status means failed, otherwise
 * opened.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;

/**
 * A reader connection event as posted on the event bus: opened, closed with a result, or failed.
 */
public class ReaderEventBuilder {
    private final Reader reader;
    private final OpeningType openingType;
    private final OpeningResult result;
    private final OpeningStatus failure;

    private ReaderEventBuilder(Reader reader, OpeningType openingType, OpeningResult result, OpeningStatus failure) {
        this.reader = reader;
        this.openingType = openingType;
        this.result = result;
        this.failure = failure;
    }

    public static ReaderEventBuilder readerConnectionOpened(Reader reader, OpeningType openingType) {
        return new ReaderEventBuilder(reader, openingType, null, null);
    }

    public static ReaderEventBuilder readerConnectionClosed(Reader reader, OpeningResult result) {
        // The opening type is read from the result, so a null result throws here.
        return new ReaderEventBuilder(reader, result.getOpeningType(), result, null);
    }

    public static ReaderEventBuilder readerConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus status) {
        return new ReaderEventBuilder(reader, openingType, null, status);
    }

    /**
     * The result is tested before the failure, and no factory sets both, so each event reaches
     * exactly one callback.
     */
    public void deliverTo(ReaderConnectionListener listener) {
        if (result != null) {
            listener.onReaderConnectionClosed(reader, result);
        } else if (failure != null) {
            listener.onReaderConnectionFailed(reader, openingType, failure);
        } else {
            listener.onReaderConnectionOpened(reader, openingType);
        }
    }
}
