package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * Turns what an SDK call threw into the failure the app is told of: an ApiException keeps its
 * code, anything else is an UNKNOWN_ERROR, as MobileKeyLister reports one.
 */
public class ErrorHandler {
    public MobileKeysException toMobileKeysException(Throwable e) {
        return new MobileKeysException(e instanceof ApiException ? (ApiException) e : new ApiException(InternalErrorCode.UNKNOWN_ERROR, e));
    }
}
