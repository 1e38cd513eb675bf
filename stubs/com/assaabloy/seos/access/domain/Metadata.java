// Stand-in for the outside Seos access library's ADF metadata, written from its callers.
package com.assaabloy.seos.access.domain;

import static com.assaabloy.seos.access.util.SeosConstants.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The metadata objects of an ADF: label (80) and issuer (81) as UTF-8 text, begin (82) and end
 * (83) dates as big-endian seconds since 1970 (UTC). An object that is absent stays null.
 */
public final class Metadata {
    private String label;
    private String issuer;
    private Calendar beginDate;
    private Calendar endDate;

    public Metadata(List<SeosObject> objects) {
        for (SeosObject object : objects) {
            byte[] data = object.seosData();
            switch ((byte) object.seosTag().tag()) {
                case TAG_LABEL:
                    label = new String(data, StandardCharsets.UTF_8);
                    break;
                case TAG_ISSUER:
                    issuer = new String(data, StandardCharsets.UTF_8);
                    break;
                case TAG_BEGIN_DATE:
                    beginDate = date(data);
                    break;
                case TAG_END_DATE:
                    endDate = date(data);
                    break;
                default:
                    break;
            }
        }
    }

    private static Calendar date(byte[] seconds) {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.setTimeInMillis(new BigInteger(1, seconds).longValue() * 1000);
        return date;
    }

    public String getLabel() {
        return label;
    }

    public String getIssuer() {
        return issuer;
    }

    public Calendar getBeginDate() {
        return beginDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }
}
