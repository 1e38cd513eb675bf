package app.secure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BleSession extends BleSessionHandler {

    private static final Logger logger = LoggerFactory.getLogger(BleSession.class);

    public BleSession(ApduChannel apduChannel, BleSecurityConfig securityConfig, BleSessionKeys sessionKeys, ConnectionManager connectionManager, GattConfig gattConfig, ApduCodec apduCodec, FragmentBuffer fragmentBuffer, SessionTimers observer) {
        super(apduChannel, securityConfig, sessionKeys, connectionManager, gattConfig, apduCodec, fragmentBuffer, observer);
    }


    @Override
    public void onSessionEnd() {
        getObserver().startDisconnectionTimer();
    }

    @Override
    public void onFragmentReady(byte[] fragment, byte[] targetId) {
    }

    @Override
    public void onResponseReceived(LockProfileFragment cardResponse) {
    }

    @Override
    public void onSessionClosed() {

    }

}
