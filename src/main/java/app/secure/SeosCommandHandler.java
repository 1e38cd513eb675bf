/*
 * Handles each command in the exchange that ApduExchangeBase drives. The JSON body is parsed,
 * progress is reported, and then the handler either waits out a poll or runs the command's APDUs
 * on the secure element. It returns a JSON acknowledgement with a path built from the app id,
 * device id and current session token. Subclasses supply the first request through transmit, and
 * successful completion records the device's last-seen time in the session store.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosAcknowledgement;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType;
import com.google.gson.Gson;

import java.util.Collections;

public abstract class SeosCommandHandler extends ApduExchangeBase {
    public final String appId;
    public final String deviceId;
    /**
     * Supplies the session token for ack paths and records the last-seen time.
     */
    private final DeviceInfo sessionStore;
    private final SeosSessionManager secureElement;
    private final StorageListener eventListener;

    public SeosCommandHandler(String appId, String deviceId, DeviceInfo sessionStore, HttpClient client, SeosSessionManager secureElement, MobileKeysCallback transactionCallback, StorageListener eventListener) {
        super(client, transactionCallback);
        this.appId = appId;
        this.deviceId = deviceId;
        this.sessionStore = sessionStore;
        this.secureElement = secureElement;
        this.eventListener = eventListener;
    }

    /**
     * The session token is read on every call, so a token change affects every later ack path.
     */
    private String buildAckPath(String commandId) {
        return SecureRequests.commandAckPath(appId, deviceId, commandId, sessionStore.getSessionToken());
    }

    private void queueFollowUp(SeosCommandType type) {
        StorageListener listener;
        TrackingEvent event;
        switch (type) {
            case UPDATE:
                // UPDATE falls through to default after sending its event, so it returns without
                // reaching the shared call below.
                eventListener.onEvent(new UpdateCommand());
            default:
                return;
            case ISSUE:
                listener = eventListener;
                event = new KeyIssuedEvent();
                break;
            case REVOKE:
                listener = eventListener;
                event = new KeyCountStatistics();
        }
        // Reached only for ISSUE and REVOKE; any other type sends no event.
        listener.onEvent(event);
    }

    /**
     * An interrupt only ends the wait early; the exception is discarded and processing continues.
     */
    private void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }

    }

    public String getAppId() {
        return appId;
    }

    @Override
    public abstract HttpResponse transmit(HttpClient client) throws ApduTransportException;

    @Override
    public ApduExchangeBase.CommandAcknowledgement processCommand(String command) throws ApduExchangeBase.CommandException {
        SeosCommand seosCommand = new Gson().fromJson(command, SeosCommand.class);
        // Progress is reported before the command runs, including for polls.
        this.reportProgress(ProgressType.fromCommandType(seosCommand.getSeosCommandType()));
        // The path is built once, before branching, so the uninstall parameters and the returned
        // acknowledgement share the same token.
        String ackPath = this.buildAckPath(seosCommand.getCommandId());
        if (seosCommand.getSeosCommandType() == SeosCommandType.POLL) {
            // Waits the server-given interval, then acknowledges OK with no response APDUs and
            // sends no follow-up event.
            this.pause(seosCommand.getPollIntervalMillis());
            SeosAcknowledgement acknowledgement = (new SeosAcknowledgement()).withCommandStatus(CommandStatus.OK).withResponseApdus(Collections.emptyList());
            return new ApduExchangeBase.CommandAcknowledgement((new Gson()).toJson(acknowledgement), ackPath);
        } else {
            ApduBatch batch = ApduBatch.fromApdus(seosCommand.getSnmpApdus());
            ApduBatchResponse batchResponse = this.secureElement.runOfflineScript(batch);
            // The status starts as OK whatever the APDU responses contain; only a failed uninstall
            // changes it.
            SeosAcknowledgement acknowledgement = (new SeosAcknowledgement()).withCommandStatus(CommandStatus.OK).withResponseApdus(batchResponse.getResponseApdus());
            if (seosCommand.getSeosCommandType() == SeosCommandType.UNINSTALL) {
                // The acknowledgement JSON is handed to uninstall with its path so it can be
                // delivered later.
                SecureElementConnection.UninstallResult result = this.secureElement.uninstall(new AsynchronousUninstallParameters(ackPath, (new Gson()).toJson(acknowledgement)));
                // An asynchronous uninstall stops the exchange with a CommandException whose error
                // code is null, so no acknowledgement is returned for PUT.
                if (result == SecureElementConnection.UninstallResult.ASYNCHRONOUS) {
                    throw new ApduExchangeBase.CommandException("Asynchronous uninstall", null);
                }

                // Any other result that is not OK still produces an acknowledgement, marked
                // FAILED.
                if (result != SecureElementConnection.UninstallResult.OK) {
                    acknowledgement.setCommandStatus(CommandStatus.FAILED);
                }
            }

            // Follow-up events fire only after the APDUs ran and an uninstall, if any, did not go
            // asynchronous.
            this.queueFollowUp(seosCommand.getSeosCommandType());
            return new ApduExchangeBase.CommandAcknowledgement((new Gson()).toJson(acknowledgement), ackPath);
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void onComplete() {
        // Called by execute only after a successful exchange; it stores wall-clock milliseconds
        // keyed by deviceId.
        sessionStore.setLastSeen(deviceId, System.currentTimeMillis());
    }

    public String getSessionToken() {
        return sessionStore.getSessionToken();
    }
}
