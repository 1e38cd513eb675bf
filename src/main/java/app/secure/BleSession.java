/*
 * Concrete session handler that hands every collaborator to its superclass; ending a session
 * starts the disconnection timer, while the fragment, response and close callbacks are left empty.
 */
package app.secure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BleSession extends BleSessionHandler {

    private static final Logger logger = LoggerFactory.getLogger(BleSession.class);

    public BleSession(ApduChannel apduChannel, BleSecurityConfig securityConfig, BleSessionKeys sessionKeys, ConnectionManager connectionManager, GattConfig gattConfig, ApduCodec apduCodec, FragmentBuffer fragmentBuffer, SessionTimers sessionTimers) {
        super(apduChannel, securityConfig, sessionKeys, connectionManager, gattConfig, apduCodec, fragmentBuffer, sessionTimers);
    }


    @Override
    public void onSessionEnd() {
        // A second end-of-session call while this timer is still running makes
        // startDisconnectionTimer throw TimerException.
        getSessionTimers().startDisconnectionTimer();
    }

    @Override
    public void onFragmentReady(byte[] response, byte[] encoded) {
    }

    @Override
    public void onResponseReceived(LockProfileFragment fragment) {
    }

    @Override
    public void onSessionClosed() {

    }

}
