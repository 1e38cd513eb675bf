/*
 * Turns setup progress into listener events and log lines: HTTP statuses and errors, one event per
 * AKE or poll command and per failed command, and a final success or failure. The AKE and poll
 * counters are shared by logCommand and logSetupFailure and are never reset, so one instance
 * serves one setup run.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports each step of an endpoint setup to the listener as an analytics event, counting the AKE
 * and poll commands of the run.
 */
public class ProtocolLog {
    private static final Logger LOG = LoggerFactory.getLogger(ProtocolLog.class);

    private final StorageListener listener;
    private int akeCount;
    private int pollCount;

    public ProtocolLog(StorageListener listener) {
        this.listener = listener;
    }

    /** The status of the invitation request; only a status below 400 is reported here. */
    public void logHttpStatus(int httpStatus) {
        LOG.debug("Setup request answered with HTTP {}", httpStatus);
        if (httpStatus < 400) {
            listener.onEvent(new HttpStatusError(httpStatus));
        }
    }

    public void logHttpError(int httpStatus, InternalErrorCode errorCode) {
        listener.onEvent(new HttpStatusError(httpStatus, errorCode));
    }

    public void logCommand(SetupCommand command, int httpStatus) {
        if (command.getCommandType() == SetupCommand.CommandType.AKE) {
            // Post-increment, so the first AKE event carries 0 and the second 1.
            listener.onEvent(new SetupAkeEvent(httpStatus, akeCount++));
        } else {
            // Pre-increment, so the first poll event carries 1, and after three polls pollCount is
            // 3.
            listener.onEvent(new SetupPollStatus(httpStatus, ++pollCount));
        }
    }

    public void logSetupFailure(SetupCommand command, InternalErrorCode errorCode, int httpStatus) {
        if (command.getCommandType() == SetupCommand.CommandType.AKE) {
            // A failed command still advances its counter, so a retried AKE gets the next number.
            listener.onEvent(new SetupAkeEvent(httpStatus, akeCount++, errorCode));
        } else {
            listener.onEvent(new SetupPollStatus(httpStatus, errorCode, ++pollCount));
        }
    }

    public void logServer(String server) {
        LOG.info("Endpoint set up against {}", server);
    }

    public void logSuccess() {
        // Reports the counters as they stand; after AKE events numbered 0 and 1 it logs 2.
        LOG.info("Endpoint setup completed after {} AKE and {} poll commands", akeCount, pollCount);
    }

    public void logError(ApiException error) {
        LOG.warn("Endpoint setup failed", error);
        listener.onEvent(new PersonalizationFailedStatus(error));
    }
}
