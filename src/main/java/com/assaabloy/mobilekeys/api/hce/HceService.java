/*
 * Answers NFC reader commands by emulating a card on the device. Each command APDU from the system
 * goes to a ReaderApduSession built over the mobile keys API, which opens a session on the first
 * command and returns the response bytes. Session open, status and close moments are posted as
 * HceConnectionEvent on the app EventBus and reported through an EventReporter. The mobile keys
 * reference and the session are shared state: onCreate creates them, and processCommandApdu
 * rebuilds them lazily if the API was not ready then.
 */
package com.assaabloy.mobilekeys.api.hce;

import android.annotation.TargetApi;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.StatusWord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.secure.EventBus;
import app.secure.EventReporter;
import app.secure.MobileKeysImpl;
import app.secure.PowerUtils;
import app.secure.ReaderApduSession;
import app.secure.StatusWordException;

/**
 * Enable opening over Host Card Emulation (HCE).
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class HceService extends HostApduService {

    private ReaderApduSession sessionHandler;
    private MobileKeys mobileKeys;
    private static final Logger LOGGER = LoggerFactory.getLogger(HceService.class);

    /**
     * Builds a reporter from the session keys of the current MobileKeysImpl. If the cast or the
     * key lookup throws, for example when mobileKeys is null, the reporter is built with null keys
     * instead of failing the caller.
     */
    private EventReporter eventReporter() {
        try {
            return new EventReporter(((MobileKeysImpl) mobileKeys).getSessionKeys());
        } catch (Exception e) {
            return new EventReporter (null);
        }
    }

    /**
     * Returns null instead of throwing when the API singleton is not ready, so processCommandApdu
     * can try again on a later command.
     */
    MobileKeys getMobileKeysApi() {
        try {
            return MobileKeysApi.getInstance().getMobileKeys();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    protected boolean isScreenInteractive() {
        return PowerUtils.isScreenActive(getApplicationContext());
    }

    @Override public void onCreate() {
        super.onCreate();

        // This may store null; the session built next then wraps null until processCommandApdu
        // repeats the lookup and replaces both.
        this.mobileKeys = getMobileKeysApi();
        sessionHandler = new ReaderApduSession(mobileKeys);
    }

    /**
     * Only an open session is torn down. It is released first, then the close is reported and
     * posted, then a readback is scheduled. Any exception silently skips the remaining steps.
     */
    @Override public void onDeactivated(int reason) {
        try {
            if(sessionHandler.isSessionOpen()) {
                sessionHandler.release();
                eventReporter().reportSessionClosed();
                onSessionClosed(reason);
                mobileKeys.scheduleReadback();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();

        sessionHandler.release();
    }


    void onSessionClosed(int reason) {
        EventBus eventBus = EventBus.getInstance(getApplicationContext());
        eventBus.post(HceConnectionEvent.connectionClosed(reason), HceConnectionEvent.class);
    }

    void onSessionInfo(StatusWord status) {
        EventBus eventBus = EventBus.getInstance(getApplicationContext());
        eventBus.post(HceConnectionEvent.connectionInfo(
                HceConnectionEvent.HceConnectionInfoType.fromStatusWord(status)), HceConnectionEvent.class);
    }

    void onSessionOpened() {
        EventBus eventBus = EventBus.getInstance(getApplicationContext());
        eventBus.post(HceConnectionEvent.connectionOpened(), HceConnectionEvent.class);
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {

        // While the screen is off, this call produces no response, so no key is presented to the
        // reader.
        if (!isScreenInteractive()) {
            return null;
        }

        // Lazy recovery when onCreate got no API: the lookup is repeated under the lock. If the
        // API is still missing, the reader gets the FILE_NOT_FOUND status word and an unhandled
        // notification is raised.
        if (mobileKeys == null) {
            synchronized (this) {
                mobileKeys = getMobileKeysApi();
                if(mobileKeys == null) {
                    notifyUnhandled();
                    return StatusWord.FILE_NOT_FOUND.toBytes();
                }
                sessionHandler = new ReaderApduSession(mobileKeys);
            }
        }

        long startTime = SystemClock.elapsedRealtime();
        if (LOGGER.isDebugEnabled()) {
            // debug message is built but not logged
            new StringBuilder("Received apdu: ").append(HexUtils.toHex(commandApdu));
        }
        try {

            // The first command of a contact opens the session; later commands reuse it until
            // onDeactivated releases it.
            if (!sessionHandler.isSessionOpen()) {
                sessionHandler.initSession();
                eventReporter().reportSessionOpened();
                onSessionOpened();
            }
            final ReaderApduSession.ApduResponse result = sessionHandler.processApdu(commandApdu);

            // A non-success status still returns the response data, but it also posts an info
            // event mapped from that status.
            if (result.getStatus() != StatusWord.NO_ERROR) {
                onSessionInfo(result.getStatus());
            }

            if (LOGGER.isDebugEnabled()) {
                // elapsed time is computed but not logged
                Long.valueOf(SystemClock.elapsedRealtime() - startTime);
            }
            return result.getData();

        } catch (StatusWordException e) {
            // A status-word failure is both posted as info and returned to the reader as that
            // status's own bytes.
            onSessionInfo(e.getStatusWord());
            return e.getStatusWord().toBytes();

        } catch (Exception e) {
            // Any other failure is posted as UNKNOWN, but the reader is answered with
            // FILE_NOT_FOUND.
            onSessionInfo(StatusWord.UNKNOWN);
            return StatusWord.FILE_NOT_FOUND.toBytes();
        }
    }

}
