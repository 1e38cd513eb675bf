package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.MobileKeys;

/** Gives the SDK's MobileKeys, wired to its implementation. */
public interface MobileKeysFactory {
    MobileKeys getMobileKeys();
}
