package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.SessionParameters;

import java.util.List;

/** The SDK's calls: endpoint setup, update and unregister, its keys and reader sessions. */
public interface MobileKeys {
    /** A session on the Seos applet itself, with no ADF selected: for listing the keys. */
    SessionParameters ADMIN_SESSION_PARAMS = new SessionParameters.Builder().build();

    void applicationStartup(MobileKeysCallback callback);

    boolean isEndpointSetupComplete() throws MobileKeysException;

    void endpointSetup(MobileKeysCallback callback, String invitationCode);

    void endpointUpdate(MobileKeysCallback callback);

    void unregisterEndpoint(MobileKeysCallback callback);

    EndpointInfo getEndpointInfo() throws MobileKeysException;

    List<MobileKey> listMobileKeys() throws MobileKeysException;

    ReaderSession openReaderSession() throws MobileKeysException;

    /** Asks for the keys to be read back from the applet after a reader session changed them. */
    void scheduleReadback();
}
