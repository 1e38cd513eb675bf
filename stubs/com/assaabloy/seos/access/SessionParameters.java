// Stand-in for the outside Seos access library's session parameters, written from its callers.
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.domain.KeyNumber;

/** What a session selects (nothing: the applet alone) and under which key number. */
public final class SessionParameters {
    final Select selection;
    final KeyNumber keyNumber;

    private SessionParameters(Builder builder) {
        this.selection = builder.selection;
        this.keyNumber = builder.keyset == null ? KeyNumber.KEY_0 : builder.keyset.keyNumber();
    }

    public static final class Builder {
        private Select selection;
        private DisabledPrivacyKeyset keyset;

        public Builder setSelection(Select selection) {
            this.selection = selection;
            return this;
        }

        public Builder setPrivacyKeyset(DisabledPrivacyKeyset keyset) {
            this.keyset = keyset;
            return this;
        }

        public SessionParameters build() {
            return new SessionParameters(this);
        }
    }
}
