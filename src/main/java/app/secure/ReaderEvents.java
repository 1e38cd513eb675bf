package app.secure;

/**
 * Reader visibility as the connector tracks it.
 */
public final class ReaderEvents {

    private ReaderEvents() {
    }

    public interface Listener {
        void onReaderAppeared(ReaderHandle readerHandle);

        void onReaderUpdated(ReaderHandle readerHandle);

        void onReaderDisappeared(ReaderHandle readerHandle);
    }
}
