/*
 * Bridges a MobileKeys reader session to the ConnectionState and BleSessionKeys interfaces.
 * openSession, which initSession also calls, lazily creates the ReaderSession, and it must run
 * before processApdu. processApdu parses each incoming APDU and handles SELECT AID itself: a Seos
 * select is forwarded as a select of the Seos applet AID and answered with a wrapped FCI, any
 * other select gets FILE_NOT_FOUND, and other commands pass straight through. transceive and
 * initSession turn StatusWordException into TimerException for their callers.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReaderApduSession implements ConnectionState, BleSessionKeys {
    private static final Logger log = LoggerFactory.getLogger(ReaderApduSession.class);
    private ReaderSession readerSession;
    /**
     * Stays true after closeSession, so needsReopen can tell a session that was opened and later
     * dropped from one that was never opened.
     */
    private boolean sessionOpened = false;
    private final MobileKeys mobileKeys;

    public ReaderApduSession(MobileKeys mobileKeys) {
        this.mobileKeys = mobileKeys;
    }

    private ApduResult transmit(ApduCommand command) {
        return readerSession.process(command);
    }

    public void openSession() throws StatusWordException {
        try {
            // Does nothing if a session already exists; after closeSession sets the field to null,
            // the next call opens a new one.
            if (readerSession == null) {
                readerSession = mobileKeys.openReaderSession();
                sessionOpened = true;
            }
        } catch (MobileKeysException mke) {
            throw new StatusWordException("Failed to open reader APDU session", mke, StatusWord.UNKNOWN);
        } catch (RuntimeException re) {
            throw new StatusWordException("Runtime exception, failed to open reader APDU session", re, StatusWord.UNKNOWN);
        }
    }

    public ApduResponse processApdu(byte[] apduBytes) throws StatusWordException {
        log.debug("Received apdu: {}", HexUtils.toHex(apduBytes));

        // Without an open session, callers get an exception instead of a status response.
        if (readerSession == null) {
            throw new StatusWordException("No valid Seos session",  StatusWord.FILE_NOT_FOUND);
        }
        ApduResult result;

        try {
            ApduCommand command = ApduCommand.parse(apduBytes);

            if (command.isSelectAid()) {
                byte[] aid = command.getData();
                if (ApduUtils.isSeosSelect(aid)) {
                    //SEOS applet
                    result = transmit(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()));
                    // If the applet select fails, that failing result is returned unchanged, not
                    // the wrapped FCI.
                    if (result.status() == StatusWord.NO_ERROR) {
                        result = ApduUtils.wrapFci(aid);
                    }
                } else {
                    log.debug("Non-SEOS applet selected: {}", HexUtils.toHex(aid));
                    return new ApduResponse(StatusWord.FILE_NOT_FOUND.toBytes(), StatusWord.FILE_NOT_FOUND);
                }
            } else {
                result = transmit(command);
            }

            // The response bytes come from the result's hex form, and the status word is also kept
            // separately for callers.
            return new ApduResponse(HexUtils.toBytes(result.toHexString()), result.status());
        } catch (RuntimeException e) {
            log.warn("Malformed apdu: {}", HexUtils.toHex(apduBytes), e);
            return new ApduResponse(StatusWord.WRONG_LENGTH.toBytes(), StatusWord.WRONG_LENGTH);
        }
    }

    @Override
    public String getSessionId() {
        return null;
    }

    @Override
    public byte[] initSession() {
        try {
            openSession();
        } catch (StatusWordException swe) {
            throw new TimerException(swe.getMessage());
        }
        return null;
    }

    @Override
    public ConnectionState copy() {
        // The copy shares mobileKeys but starts with no session and sessionOpened false.
        return new ReaderApduSession(mobileKeys);
    }

    @Override
    public boolean needsReopen() {
        // For example, a session that was opened and then closed leaves readerSession null, so
        // isSessionOpen is false while sessionOpened is true, and this returns true.
        return !isSessionOpen() && sessionOpened;
    }

    public void requestReadback() {
        mobileKeys.scheduleReadback();
    }

    public void closeSession() {
        if (readerSession != null) {
            readerSession.close();
            // Clearing the field lets isSessionOpen report false and lets openSession create a new
            // session.
            readerSession = null;
        }
    }

    @Override
    public void release() {
        closeSession();
    }

    @Override
    public boolean isSessionOpen() {
        return readerSession != null && readerSession.isSessionOpen();
    }

    @Override
    public byte[] transceive(byte[] input) {
        try {
            return processApdu(input).getData();
        } catch (StatusWordException swe) {
            throw new TimerException(swe.getMessage());
        }
    }

    @Override
    public int getFlags() {
        return 0;
    }

    /**
     * A mutable pair of the raw response bytes and the parsed status word.
     */
    public static class ApduResponse {
        private byte[] data;
        private StatusWord status;

        public ApduResponse(byte[] data, StatusWord status) {
            this.data = data;
            this.status = status;
        }

        public StatusWord getStatus() {
            return status;
        }

        public void setStatus(StatusWord status) {
            this.status = status;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }
    }
}
