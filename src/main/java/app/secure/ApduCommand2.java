package app.secure;

/**
 * A message to send to the reader, as a whole before it is split into fragments. An
 * end-of-transmission message goes out as one extension fragment.
 */
public class ApduCommand2 {
    private final byte[] data;
    private final boolean eot;

    public ApduCommand2(byte[] data) {
        this(data, false);
    }

    private ApduCommand2(byte[] data, boolean eot) {
        this.data = data;
        this.eot = eot;
    }

    /**
     * The end-of-transmission answer that carries the given payload.
     */
    public ApduCommand2 sendEot(byte[] payload) {
        return new ApduCommand2(payload, true);
    }

    public byte[] getData() {
        return data;
    }

    public boolean isEot() {
        return eot;
    }
}
