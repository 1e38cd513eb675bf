package com.assaabloy.mobilekeys.api;

/** A callback that is also told of each server command while a transaction runs. */
public interface MobileKeysProgressCallback extends MobileKeysCallback {
    void handleMobileKeysTransactionProgress(ProgressEvent event);
}
