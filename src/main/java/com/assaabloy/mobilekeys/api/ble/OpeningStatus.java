package com.assaabloy.mobilekeys.api.ble;

/**
 * How an opening ended. The code is the status byte that a reader sends in its end-of-transmission
 * message; the statuses the phone decides itself never come from a reader.
 */
public enum OpeningStatus {
    SUCCESS(0x00),
    /** The reader refused, or sent a status this list does not know. */
    READER_FAILURE(0x01),
    BUSY(-1),
    TIMED_OUT(-1),
    BLUETOOTH_COMMUNICATION_FAILED(-1);

    private final int code;

    OpeningStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static OpeningStatus fromCode(int code) {
        for (OpeningStatus status : values()) {
            if (status.code >= 0 && status.code == code) {
                return status;
            }
        }
        return READER_FAILURE;
    }
}
