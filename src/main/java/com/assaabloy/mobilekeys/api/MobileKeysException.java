package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/** The failure an SDK call or transaction reports to the app, with the SDK's error code. */
public class MobileKeysException extends Exception {
    private final InternalErrorCode errorCode;

    public MobileKeysException(ApiException cause) {
        super(cause.getMessage(), cause);
        this.errorCode = cause.getErrorCode();
    }

    public InternalErrorCode getErrorCode() {
        return errorCode;
    }
}
