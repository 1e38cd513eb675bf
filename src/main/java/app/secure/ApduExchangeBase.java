/*
 * Drives a command exchange with a server. A subclass sends the first request, each command body
 * the server returns goes to processCommand, and the resulting acknowledgement is PUT back; the
 * reply to that PUT may carry the next command. The loop ends when a response fails or asks for
 * nothing more, and every outcome is wrapped in an ExchangeResult bound to the callback given at
 * construction.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysProgressCallback;
import com.assaabloy.mobilekeys.api.ProgressEvent;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

public abstract class ApduExchangeBase implements ApduExchanger {
    private final HttpClient httpClient;
    private final MobileKeysCallback callback;

    public ApduExchangeBase(HttpClient httpClient, MobileKeysCallback callback) {
        this.httpClient = httpClient;
        this.callback = callback;
    }

    /**
     * Alternates server requests and command results. Each result goes back by PUT to its
     * acknowledgement path until the server stops asking.
     */
    @Override
    public TaskResult execute() {
        try {
            HttpClient http = this.httpClient;
            // The subclass decides how the first request is made; when it asks for more, its body
            // is the first command to process.
            HttpResponse response = this.transmit(http);
            while (response.isSuccessful() && response.hasNextRequest()) {
                CommandAcknowledgement result = this.processCommand(response.getBody());
                // The reply to each acknowledgement replaces response, so that reply decides
                // whether another command follows.
                response = http.sendRequest(CommandAcknowledgement.ackPathOf(result), CommandAcknowledgement.responseOf(result), HttpClient.HttpMethod.PUT);
            }
            if (response.isSuccessful()) {
                // Runs only when the last response succeeded, and before the result is built.
                this.onComplete();
                return new ExchangeResult(this.callback);
            } else {
                // Any failing status ends the exchange with an error whose code is derived from
                // the HTTP status, with the body kept in the message.
                return new ExchangeResult(this.callback, new ApiException(InternalErrorCode.fromStatusCode(response.getStatusCode()), "Request failed with status code " + response.getStatusCode() + ", body: " + response.getBody()));
            }
        } catch (ApduTransportException e) {
            return new ExchangeResult(this.callback, new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e));
        } catch (ApduExchangeBase.CommandException e) {
            // The exception's own code is passed on, and it may be null, as when
            // SeosCommandHandler reports an asynchronous uninstall.
            return new ExchangeResult(this.callback, new ApiException(e.getErrorCode(), e));
        }
    }

    public abstract HttpResponse transmit(HttpClient client) throws ApduTransportException;

    public abstract CommandAcknowledgement processCommand(String command) throws ApduExchangeBase.CommandException;

    public abstract void onComplete();

    /**
     * Progress reaches the callback only if it also implements MobileKeysProgressCallback;
     * otherwise nothing happens.
     */
    public void reportProgress(ProgressType progress) {
        if (this.callback instanceof MobileKeysProgressCallback) {
            ((MobileKeysProgressCallback)this.callback).handleMobileKeysTransactionProgress(new ProgressEvent(progress));
        }

    }

    /**
     * Pairs the serialized reply to one command with the path it is PUT to; the static accessors
     * return the same fields as the getters.
     */
    public static class CommandAcknowledgement {
        private final String response;
        private final String ackPath;

        public CommandAcknowledgement(String response, String ackPath) {
            this.response = response;
            this.ackPath = ackPath;
        }

        public static String responseOf(CommandAcknowledgement result) {
            return result.response;
        }

        public static String ackPathOf(CommandAcknowledgement result) {
            return result.ackPath;
        }

        public String getAckPath() {
            return this.ackPath;
        }

        public String getResponse() {
            return this.response;
        }
    }

    public static class CommandException extends Exception {
        private final InternalErrorCode errorCode;

        public CommandException(String message, InternalErrorCode errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        public InternalErrorCode getErrorCode() {
            return this.errorCode;
        }
    }
}
