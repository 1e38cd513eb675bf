package app.secure;

/**
 * A message to send to the reader, as a whole before it is split into fragments. An
 * end-of-transmission message goes out as one extension fragment.
 */
public class LockProfileMessage {
    private final byte[] data;
    private final boolean eot;

    public LockProfileMessage(byte[] data) {
        this(data, false);
    }

    private LockProfileMessage(byte[] data, boolean eot) {
        this.data = data;
        this.eot = eot;
    }

    /**
     * The end-of-transmission answer that carries the given payload.
     */
    public LockProfileMessage sendEot(byte[] payload) {
        return new LockProfileMessage(payload, true);
    }

    public byte[] getData() {
        return data;
    }

    public boolean isEot() {
        return eot;
    }
}
