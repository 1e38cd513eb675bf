// Stand-in for the outside Seos access library's ADF selection, written from its callers.
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.Oid;

/** The ADF a session selects when it is established. */
public final class Select {
    private final Oid oid;

    private Select(Oid oid) {
        this.oid = oid;
    }

    public static Select extendedSelectAdf(Oid oid) {
        return new Select(oid);
    }

    ApduCommand command(KeyNumber keyNumber) {
        return SeosApduFactory.selectAdfCommand((byte) keyNumber.ordinal(), new byte[][]{oid.seosData()});
    }
}
