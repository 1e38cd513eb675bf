/*
 * Builds immutable events through three factories, one per Type: only INFO carries an info type
 * and only CLOSED carries a reason. fromStatusWord turns a reader's non-success status word into
 * the coarse info type.
 */
package com.assaabloy.mobilekeys.api.hce;

import com.assaabloy.seos.access.apdu.StatusWord;

/** What happened on an NFC (HCE) contact with a reader: opened, an info status, or closed. */
public final class HceConnectionEvent {

    public enum Type {
        OPENED, INFO, CLOSED
    }

    /** The kind of non-success answer a reader got. */
    public enum HceConnectionInfoType {
        KEY_NOT_FOUND, ACCESS_DENIED, INVALID_COMMAND, UNKNOWN;

        /**
         * Groups status words: the not-found ones mean KEY_NOT_FOUND, and the security and
         * conditions ones mean ACCESS_DENIED. The length, data, parameter, instruction and class
         * ones mean INVALID_COMMAND, and any other word falls to UNKNOWN.
         */
        public static HceConnectionInfoType fromStatusWord(StatusWord statusWord) {
            switch (statusWord) {
                case FILE_NOT_FOUND:
                case REFERENCED_DATA_NOT_FOUND:
                    return KEY_NOT_FOUND;
                case SECURITY_STATUS_NOT_SATISFIED:
                case CONDITIONS_NOT_SATISFIED:
                    return ACCESS_DENIED;
                case WRONG_LENGTH:
                case WRONG_DATA:
                case INCORRECT_P1P2:
                case INS_NOT_SUPPORTED:
                case CLA_NOT_SUPPORTED:
                    return INVALID_COMMAND;
                default:
                    return UNKNOWN;
            }
        }
    }

    private final Type type;
    /**
     * Null unless the type is INFO.
     */
    private final HceConnectionInfoType infoType;
    /**
     * Only meaningful for CLOSED. The other factories fill 0, which equals Android's link-loss
     * deactivation constant, so check the type first.
     */
    private final int reason;

    private HceConnectionEvent(Type type, HceConnectionInfoType infoType, int reason) {
        this.type = type;
        this.infoType = infoType;
        this.reason = reason;
    }

    public static HceConnectionEvent connectionOpened() {
        return new HceConnectionEvent(Type.OPENED, null, 0);
    }

    public static HceConnectionEvent connectionInfo(HceConnectionInfoType infoType) {
        return new HceConnectionEvent(Type.INFO, infoType, 0);
    }

    /** @param reason the deactivation reason Android gave (link loss or another AID selected) */
    public static HceConnectionEvent connectionClosed(int reason) {
        return new HceConnectionEvent(Type.CLOSED, null, reason);
    }

    public Type getType() {
        return type;
    }

    public HceConnectionInfoType getInfoType() {
        return infoType;
    }

    public int getReason() {
        return reason;
    }
}
