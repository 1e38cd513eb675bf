/*
 * Manages one secure element connection for Seos work: opening a reader session, establishing a
 * secure session on the Seos applet, running an offline APDU script, and removing the vault or
 * uninstalling. The first three each call openConnectionWithRetry, which waits, bounded by the
 * retry policy, for the connection to be closed by its current user before opening it. On failure
 * they close the connection before throwing. The script path closes it in every case, while a
 * successful session leaves it open.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.SeosConnection;
import com.assaabloy.seos.access.SeosOfflineScriptExecutor;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosSessionManager {
    private static final Logger LOG = LoggerFactory.getLogger(SeosSessionManager.class);
    /**
     * Passed to openConnectionWithRetry as the delay between checks.
     */
    private static final int DEFAULT_RETRY_DELAY_MS = 20;
    /**
     * Total wait in milliseconds before openConnectionWithRetry gives up; with the 20 ms delay
     * this allows 100 checks.
     */
    private static final int DEFAULT_TIMEOUT = 2000;

    private final SecureElementConnection connection;
    private final SeosConnection seosConnection;
    private int retryDelayMs = DEFAULT_RETRY_DELAY_MS;
    private int timeoutMs = DEFAULT_TIMEOUT;

    public SeosSessionManager(SecureElementConnection connection) {
        this.connection = connection;
        this.seosConnection = new SeosConnection(connection);
    }

    /**
     * Values are not checked: with a delay of 0, timeoutMs never falls, so openConnectionWithRetry
     * waits until the connection is free however long that takes.
     */
    public void setRetryPolicy(int retryDelayMs, int timeoutMs) {
        this.retryDelayMs = retryDelayMs;
        this.timeoutMs = timeoutMs;
    }

    public ReaderSession openReaderSession(byte[] instanceId, boolean inApp) {
        openConnectionWithRetry(this.connection, this.timeoutMs, this.retryDelayMs);

        try {
            return new SeosReaderSession(this.connection, instanceId, inApp);
        } catch (IOException e) {
            this.connection.close();
            throw new SecureElementConnectionException("Failed to open reader session", e);
        }
    }

    public ApduBatchResponse runOfflineScript(ApduBatch script) {
        openConnectionWithRetry(this.connection, this.timeoutMs, this.retryDelayMs);
        List<ApduResult> responses;
        try {
            // The Seos applet must be selected before the script's commands are sent to it.
            this.connection.select(this.getAppletAid(), false);
            SeosOfflineScriptExecutor exec = new SeosOfflineScriptExecutor(this.connection);
            responses = exec.execute(script.getCommands());
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, e, "Failed to execute server script");
        } finally {
            // Closing in finally releases the connection whether the script succeeds or throws, so
            // a later openConnectionWithRetry does not find it still open and wait out its
            // timeout.
            this.connection.close();
        }

        return new ApduBatchResponse(responses);
    }

    public byte[] getAppletAid() {
        return SeosConstants.getSeosAppletAid();
    }

    public boolean deleteVault() {
        return this.connection.removeVault();
    }

    public void openConnectionWithRetry(SecureElementConnection connection, int timeoutMs, int retryDelayMs) {
        do {
            // Locking the connection makes the check and the open one step, so two callers of this
            // method cannot both see it closed and both open it.
            synchronized(connection) {
                if(!connection.isConnectionOpen()) {
                    connection.open();
                    return;
                }
            }

            try {
                Thread.sleep((long)retryDelayMs);
            } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
            }

            // With the defaults, 2000 ms falls by 20 per pass and reaches 0 after 100 sleeps, at
            // which point SDK_BUSY is thrown.
            timeoutMs -= retryDelayMs;
        } while(timeoutMs > 0);

        throw new ApiException(InternalErrorCode.SDK_BUSY, "Failed to open secure element connection");
    }

    public Session openSession(SessionParameters sessionParameters) throws SessionException {
        this.openConnectionWithRetry(this.connection, this.timeoutMs, this.retryDelayMs);

        try {
            this.connection.select(SeosConstants.getSeosAppletAid(), false);
            Session session = this.seosConnection.establishSession(sessionParameters);
            return new SeosSecureSession(this.connection, session);
        } catch (IOException e) {
            this.connection.close();
            throw new SecureElementConnectionException("Failed to open seos session", e);
        } catch (SessionException e) {
            this.connection.close();
            throw e;
        }
    }

    public SecureElementConnection.UninstallResult uninstall(AsynchronousUninstallParameters params) {
        try {
            return this.connection.uninstall(params);
        } catch (Exception e) {
            return SecureElementConnection.UninstallResult.FAILED;
        }
    }
}
