package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.seos.access.apdu.StatusWord;

/** A secure element refused or failed an operation. */
public class SecureElementException extends RuntimeException {
    private final StatusWord statusWord;

    public SecureElementException(String message) {
        this(message, (StatusWord) null);
    }

    public SecureElementException(String message, Throwable cause) {
        super(message, cause);
        this.statusWord = null;
    }

    public SecureElementException(String message, StatusWord statusWord) {
        super(message);
        this.statusWord = statusWord;
    }

    /** The status word the secure element answered, or null when the failure had none. */
    public StatusWord getStatusWord() {
        return statusWord;
    }
}
