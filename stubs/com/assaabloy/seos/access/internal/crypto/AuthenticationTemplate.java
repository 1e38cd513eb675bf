// Stand-in for the outside Seos access library's authentication template, written from its callers.
package com.assaabloy.seos.access.internal.crypto;

import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** The data of a GENERAL AUTHENTICATE: the template 7C holding its objects (ISO 7816-4 tags). */
public final class AuthenticationTemplate {
    public static final SeosTag CHALLENGE_TAG = new SeosTag(0x81);
    public static final SeosTag RESPONSE_TAG = new SeosTag(0x82);
    public static final SeosTag ENCRYPTED_CERTIFICATE = new SeosTag(0x86);
    private static final int TEMPLATE_TAG = 0x7C;

    private final Map<SeosTag, byte[]> contents = new HashMap<>();

    private AuthenticationTemplate() {
    }

    public static AuthenticationTemplate parse(byte[] data) throws IOException {
        SeosObject template = new SeosInputStream(data).readObject();
        if (template == null || template.seosTag().tag() != TEMPLATE_TAG) {
            throw new IOException("Not an authentication template");
        }
        AuthenticationTemplate result = new AuthenticationTemplate();
        SeosInputStream objects = new SeosInputStream(template.seosData());
        for (SeosObject object = objects.readObject(); object != null; object = objects.readObject()) {
            result.contents.put(object.seosTag(), object.seosData());
        }
        return result;
    }

    public boolean containsTag(SeosTag tag) {
        return contents.containsKey(tag);
    }

    public byte[] getContent(SeosTag tag) {
        return contents.get(tag).clone();
    }
}
