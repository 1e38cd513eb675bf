package com.assaabloy.mobilekeys.api.internal;

/** The SDK's own error codes. */
public enum InternalErrorCode {
    UNKNOWN_ERROR,
    INTERNAL_ERROR,
    SDK_BUSY,
    SECURE_ELEMENT_ERROR,
    DATA_STORAGE_ENCRYPTION_FAILED,
    DATA_STORAGE_DECRYPTION_FAILED,
    SERVER_COMMUNICATION_FAILED,
    UNKNOWN_INVITATION_CODE;

    /** The error code for a failed HTTP status from the server. */
    public static InternalErrorCode fromStatusCode(int statusCode) {
        if (statusCode == 400 || statusCode == 404) {
            return UNKNOWN_INVITATION_CODE;
        }
        if (statusCode == 409 || statusCode == 429) {
            return SDK_BUSY;
        }
        if (statusCode >= 500) {
            return SERVER_COMMUNICATION_FAILED;
        }
        return UNKNOWN_ERROR;
    }
}
