// Stand-in for the outside Seos access library's keyset without privacy, written from its callers.
package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.domain.KeyNumber;

/** A session without secure messaging that selects its ADF under the given key number. */
public final class DisabledPrivacyKeyset {
    private final KeyNumber keyNumber;

    public DisabledPrivacyKeyset(KeyNumber keyNumber) {
        this.keyNumber = keyNumber;
    }

    public KeyNumber keyNumber() {
        return keyNumber;
    }
}
