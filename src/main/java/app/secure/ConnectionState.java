package app.secure;

/**
 * One connection's session with the Seos applet: opened on the reader's first APDU, then each
 * APDU is passed through it.
 */
public interface ConnectionState {
    /**
     * In direct mode answers go to the session whole instead of as fragments.
     */
    int FLAG_DIRECT = 1;

    byte[] initSession();

    boolean needsReopen();

    void release();

    boolean isSessionOpen();

    byte[] transceive(byte[] input);

    int getFlags();

    default boolean isDirect() {
        return (getFlags() & FLAG_DIRECT) != 0;
    }
}
