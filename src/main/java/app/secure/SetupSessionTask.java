/*
 * Runs device setup against a server endpoint as a series of HTTP exchanges that drive Seos
 * operations. execute starts with an invitation POST, or replays a request left in the shared
 * queue. It then loops while the server answers successfully with another command: each command is
 * parsed, handled (a poll waits, an AKE command sends its APDUs through a reader session) and
 * acknowledged with a PUT whose response feeds the next round. After the loop, success triggers an
 * endpoint info fetch that stores the Seos ID and download URL, and failures become ApiException
 * results.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupAcknowledge;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.util.SeosConstants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetupSessionTask implements ApduExchanger {

  private static final Logger LOG = LoggerFactory.getLogger(SetupSessionTask.class);

  /**
   * Shared with the caller. sendRequest keeps the request in flight here and clears it afterward,
   * so an entry left behind by a failed send makes the next execute replay it instead of sending a
   * new invitation.
   */
  private final Queue<PendingCommand> requestQueue;
  private final Environment environment;
  private final HttpClient httpClient;
  private final String endpointPath;
  private final MobileKeysCallback callback;
  private final EndpointContext endpointContext;
  private final DeviceInfo deviceInfo;
  private final ProtocolLog protocolLog;
  private final ApplicationProperty[] applicationProperties;
  /**
   * Opened lazily by handleAke and kept across AKE commands that ask to keep the session;
   * closeSession closes it.
   */
  private ReaderSession readerSession;

  /**
   * The event listener is only used to build the ProtocolLog and is not kept.
   */
  public SetupSessionTask(Queue<PendingCommand> requestQueue,
                          Environment environment,
                          HttpClient httpClient,
                          String endpointPath,
                          MobileKeysCallback callback,
                          EndpointContext endpointContext,
                          StorageListener eventListener,
                          DeviceInfo deviceInfo,
                          ApplicationProperty... applicationProperties) {
    this.requestQueue = requestQueue;
    this.environment = environment;
    this.httpClient = httpClient;
    this.callback = callback;
    this.endpointPath = endpointPath;
    this.endpointContext = endpointContext;
    this.deviceInfo = deviceInfo;
    this.applicationProperties = applicationProperties;
    this.protocolLog = new ProtocolLog(eventListener);
  }

  /**
   * Any type other than POLL or AKE throws IllegalArgumentException. execute does not catch it, so
   * it leaves execute after the finally block closes the session.
   */
  private SetupAcknowledge handleSetupCommand(SetupCommand setupCommand) {
    switch (setupCommand.getCommandType()) {
      case POLL:
        sleepForPoll(setupCommand);
        return new SetupAcknowledge().withCommandStatus(CommandStatus.OK);
      case AKE:
        return handleAke((AkeCommand) setupCommand);
      default:
        throw new IllegalArgumentException("Unhandled command type: " + setupCommand.getCommandType());
    }
  }

  private String getServerUrl() {
    return environment.url();
  }

  private void sleepForPoll(SetupCommand setupCommand) {
    try {
      // The cast assumes every POLL command is a PollForMoreData. An interrupted wait just ends
      // early, and the caller still acknowledges OK.
      Thread.sleep(((PollForMoreData) setupCommand).getPollIntervalMillis());
    } catch (InterruptedException ignored) {
    }
  }

  /**
   * Starts the device session first if it has no token, because the token is needed for the
   * requests. A 400 or 404 means the invitation code is rejected and becomes
   * UNKNOWN_INVITATION_CODE. Any other failing status is returned for execute() to report.
   */
  private HttpResponse requestInvitation() throws ApduTransportException, SetupException {

    // Make sure the session is open, since the session token is needed for the requests
    if (endpointContext.getDeviceInfo().getSessionToken() == null) {
      endpointContext.getDeviceInfo().startSession();
    }

    Map<EndpointApiProperty, String> endpointProperties = EndpointPropertiesBuilder.buildProperties(endpointContext, applicationProperties);
    String requestBody = new Gson().toJson(endpointProperties);

    HttpResponse httpResponse = httpClient.sendRequest(
        buildRequestUrl(endpointPath),
        requestBody,
        HttpClient.HttpMethod.POST
    );

    // Every status is logged, including the rejected ones handled below.
    protocolLog.logHttpStatus(httpResponse.getStatusCode());

    if (httpResponse.getStatusCode() == 404 || httpResponse.getStatusCode() == 400) {
      SetupException rejection = new SetupException("Invitation code invalid", InternalErrorCode.UNKNOWN_INVITATION_CODE);
      protocolLog.logHttpError(httpResponse.getStatusCode(), SetupException.getErrorCode(rejection));
      throw rejection;
    }

    return httpResponse;
  }

  private String buildAckUrl(String path, String commandId) {
    return SecureRequests.setupAckUrl(getServerUrl(),
        path,
        commandId,
        endpointContext.getDeviceInfo().getSessionToken());
  }

  private HttpResponse pollAndSend() throws ApduTransportException {
    // poll removes the stored request, and sendRequest puts it back in the queue while it is being
    // sent.
    PendingCommand pending = requestQueue.poll();
    return sendRequest(pending.getPath(), pending.getBody(), pending.getMethod());
  }

  private SetupAcknowledge handleAke(AkeCommand akeCommand) {
    // A new session on the Seos applet is opened only when none exists or the previous one was
    // closed, so AKE commands with keepSession set continue in the same session.
    if (readerSession == null || !readerSession.isSessionOpen()) {
      readerSession = endpointContext.getSessionManager().openReaderSession(SeosConstants.getSeosAppletAid(), false);
    }

    List<String> responseApdus = new ArrayList<>();
    for (String hexCommand : akeCommand.getCommands()) {
      ApduCommand command = ApduCommand.parseHexString(hexCommand);
      ApduResult result = readerSession.process(command);

      // The first APDU with a failing status aborts the batch. processSetupResponse turns the
      // ApiException into a FAILED acknowledgement.
      if (result.isValidStatus()) {
        responseApdus.add(result.toHexString());
      } else {
        throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR);
      }
    }

    if (!akeCommand.isKeepSession()) {
      closeSession();
    }

    SetupAcknowledge setupAcknowledge = new SetupAcknowledge();
    setupAcknowledge.setCommandStatus(CommandStatus.OK);
    setupAcknowledge.setResponseApdus(responseApdus);
    return setupAcknowledge;
  }

  private String buildRequestUrl(String path) {
    return SecureRequests.buildUrl(getServerUrl(), path);
  }

  private HttpResponse sendRequest(String path, String body, HttpClient.HttpMethod method) throws ApduTransportException {
    // Queued before sending and cleared only after httpClient returns. If the send throws, the
    // request stays queued and a later execute retries it through pollAndSend.
    requestQueue.add(new PendingCommand(path, body, method));
    HttpResponse httpResponse = httpClient.sendRequest(path, body, method);
    requestQueue.clear();
    return httpResponse;
  }

  private HttpResponse processSetupResponse(HttpResponse httpResponse) throws SetupException, ApduTransportException {
    String body = httpResponse.getBody();
    SetupCommand setupCommand = CommandParser.parse(body);
    // The try also covers building and sending the acknowledgement, so an ApiException from those
    // steps is handled the same way.
    try {
      SetupAcknowledge ack = handleSetupCommand(setupCommand);
      String ackJson = new Gson().toJson(ack);
      // The acknowledgement is PUT to the command's own URL, which carries the session token.
      String ackUrl = buildAckUrl(endpointPath, setupCommand.getCommandId());
      HttpResponse ackResponse = sendRequest(ackUrl, ackJson, HttpClient.HttpMethod.PUT);
      protocolLog.logCommand(setupCommand, ackResponse.getStatusCode());
      return ackResponse;
    } catch (ApiException e) {
      // The server is still told the command failed before the error is rethrown as a
      // SetupException carrying the same error code.
      String ackJson = new Gson().toJson(new SetupAcknowledge().withCommandStatus(CommandStatus.FAILED));
      String ackUrl = buildAckUrl(endpointPath, setupCommand.getCommandId());
      HttpResponse ackResponse = sendRequest(ackUrl, ackJson, HttpClient.HttpMethod.PUT);

      protocolLog.logSetupFailure(setupCommand, e.getErrorCode(), ackResponse.getStatusCode());
      throw new SetupException(e.getMessage(), e.getErrorCode());
    }
  }

  private HttpResponse nextResponse() throws SetupException, ApduTransportException {
    // An empty queue means no unsent request is pending, so setup starts from the invitation.
    if (requestQueue.isEmpty()) {
      return requestInvitation();
    } else {
      return pollAndSend();
    }
  }

  private void closeSession() {
    if (readerSession != null && readerSession.isSessionOpen()) {
      readerSession.close();
    }
  }

  private EndpointInfo fetchEndpointInfo(SeosSessionManager sessionManager) {
    try {
      return new EndpointInfoFetcher(sessionManager, deviceInfo, environment).fetch();
    } catch (Exception e) {
      // Don't die if 'fetchEndpointInfo' fails, since setup actually completed at this point
      return null;
    }
  }

  @Override
  public TaskResult execute() {
    try {
      HttpResponse httpResponse = nextResponse();
      // Each pass answers one server command, and the acknowledgement's response becomes the next
      // input. The loop ends when a response fails or carries no further request.
      while (httpResponse.isSuccessful() && httpResponse.hasNextRequest()) {
        httpResponse = processSetupResponse(httpResponse);
      }

      if (httpResponse.isSuccessful()) {
        EndpointInfo endpointInfo = fetchEndpointInfo(endpointContext.getSessionManager());
        if (endpointInfo != null) {
          protocolLog.logServer(endpointInfo.getServer());
          deviceInfo.storeSeosId(endpointInfo.getSeosId(), System.currentTimeMillis());
          deviceInfo.setDownloadUrl(endpointInfo.getDirectDownloadURL());
        }

        protocolLog.logSuccess();
        return new ExchangeResult(callback);
      } else {
        // The error code is derived from the HTTP status, and the message keeps both the status
        // and the body.
        ApiException error = new ApiException(InternalErrorCode.fromStatusCode(httpResponse.getStatusCode()),
            "Request failed with status code " + httpResponse.getStatusCode() + ", body: " + httpResponse.getBody());
        protocolLog.logError(error);
        return new ExchangeResult(callback, error);
      }
    } catch (ApduTransportException e) {
      // Both failure paths close the session here, and the finally block closes it again.
      // closeSession does nothing when the session is already closed.
      closeSession();
      ApiException error = new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e);
      protocolLog.logError(error);
      return new ExchangeResult(callback, error);
    } catch (SetupException e) {
      closeSession();
      ApiException error = new ApiException(SetupException.getErrorCode(e), e);
      protocolLog.logError(error);
      return new ExchangeResult(callback, error);
    } finally {
      closeSession();
    }
  }

  private static class SetupException extends Exception {

    private final InternalErrorCode errorCode;

    public SetupException(String message, InternalErrorCode errorCode) {
      super(message);
      this.errorCode = errorCode;
    }

    public static InternalErrorCode getErrorCode(SetupException e) {
      return e.errorCode;
    }
  }
}
