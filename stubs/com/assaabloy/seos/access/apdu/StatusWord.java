// Stand-in for the outside Seos access library's status word, written from its callers.
package com.assaabloy.seos.access.apdu;

/** ISO 7816 status words that the callers and the emulated applets use. */
public enum StatusWord {
    NO_ERROR(0x9000, "No Error"),
    BYTES_REMAINING(0x6100, "Bytes Remaining"),
    WRONG_LENGTH(0x6700, "Wrong Length"),
    SECURITY_STATUS_NOT_SATISFIED(0x6982, "Security Status Not Satisfied"),
    CONDITIONS_NOT_SATISFIED(0x6985, "Conditions Not Satisfied"),
    WRONG_DATA(0x6A80, "Wrong Data"),
    FILE_NOT_FOUND(0x6A82, "File Not Found"),
    INCORRECT_P1P2(0x6A86, "Incorrect P1 P2"),
    REFERENCED_DATA_NOT_FOUND(0x6A88, "Referenced Data Not Found"),
    INS_NOT_SUPPORTED(0x6D00, "Instruction Not Supported"),
    CLA_NOT_SUPPORTED(0x6E00, "Class Not Supported"),
    UNKNOWN(0x6F00, "Unknown");

    private final int value;
    private final String description;

    StatusWord(int value, String description) {
        this.value = value;
        this.description = description;
    }

    /** The status word of the two bytes; 61xx is BYTES_REMAINING, a word not listed is UNKNOWN. */
    public static StatusWord of(int sw) {
        int word = (sw & 0xFF00) == 0x6100 ? 0x6100 : sw & 0xFFFF;
        for (StatusWord statusWord : values()) {
            if (statusWord.value == word) {
                return statusWord;
            }
        }
        return UNKNOWN;
    }

    public int value() {
        return value;
    }

    public byte[] toBytes() {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public String toHexString() {
        return String.format("%04X", value);
    }

    @Override
    public String toString() {
        return name() + " (" + description + ")";
    }
}
