package com.assaabloy.mobilekeys.api;

/** Told once when an SDK transaction (setup, update, unregister, startup) ends. */
public interface MobileKeysCallback {
    void handleMobileKeysTransactionCompleted();

    void handleMobileKeysTransactionFailed(MobileKeysException e);
}
