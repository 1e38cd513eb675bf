package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;

import java.util.Calendar;

/** A key in the Seos applet: the ADF named by its OID, with its metadata. */
public class MobileKey {

    /** What names the key in the applet. */
    public static final class Identifier {
        private final Oid oid;

        Identifier(Oid oid) {
            this.oid = oid;
        }

        public Oid oid() {
            return oid;
        }
    }

    private final Identifier identifier;
    private final Metadata metadata;

    public MobileKey(Oid oid, Metadata metadata) {
        this.identifier = new Identifier(oid);
        this.metadata = metadata;
    }

    public Identifier getIdentifier() {
        return identifier;
    }

    public String getLabel() {
        return metadata.getLabel();
    }

    public String getIssuer() {
        return metadata.getIssuer();
    }

    public Calendar getBeginDate() {
        return metadata.getBeginDate();
    }

    public Calendar getEndDate() {
        return metadata.getEndDate();
    }
}
