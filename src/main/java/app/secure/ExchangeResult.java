/*
 * Holds a callback and an optional error. A null error means success, and notifyCallback calls the
 * completed or failed handler to match.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/** The result of a transaction started with a callback: completed, or failed with an error. */
public class ExchangeResult implements TaskResult {
    private final MobileKeysCallback callback;
    private final ApiException error;

    public ExchangeResult(MobileKeysCallback callback) {
        this(callback, null);
    }

    public ExchangeResult(MobileKeysCallback callback, ApiException error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public boolean isSuccessful() {
        return error == null;
    }

    @Override
    public void notifyCallback() {
        if (error == null) {
            callback.handleMobileKeysTransactionCompleted();
        } else {
            // Each call wraps the same error in a new MobileKeysException, so calling
            // notifyCallback twice notifies the callback twice.
            callback.handleMobileKeysTransactionFailed(new MobileKeysException(error));
        }
    }
}
