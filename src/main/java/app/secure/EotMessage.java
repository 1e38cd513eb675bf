package app.secure;

import com.assaabloy.mobilekeys.api.ble.OpeningStatus;

import java.util.Arrays;

/**
 * A reader's end-of-transmission message: a status byte, then a payload.
 */
public class EotMessage {
    private final byte[] data;

    public EotMessage(byte[] data) {
        this.data = data;
    }

    /**
     * An empty message carries no status, so it counts as the reader's failure.
     */
    public OpeningStatus getStatus() {
        return data.length == 0 ? OpeningStatus.READER_FAILURE : OpeningStatus.fromCode(data[0] & 0xFF);
    }

    public byte[] getPayload() {
        return data.length == 0 ? data : Arrays.copyOfRange(data, 1, data.length);
    }
}
