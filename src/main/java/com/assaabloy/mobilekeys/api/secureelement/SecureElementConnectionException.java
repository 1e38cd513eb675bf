package com.assaabloy.mobilekeys.api.secureelement;

/** Opening a session on the secure element connection failed. */
public class SecureElementConnectionException extends RuntimeException {

    public SecureElementConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
