/*
 * Implements the MobileKeys calls by combining collaborators handed in at construction. Startup,
 * setup, update and unregister each build their ApduExchanger lazily inside a Callable that runs
 * on the executor. Its execute result notifies the callback, while any exception from building or
 * executing is converted by the error handler and sent to handleMobileKeysTransactionFailed.
 * Endpoint info, the key list and reader sessions instead go through call, which throws the
 * converted exception to the caller. Each transaction gets a new DefaultHttpClient aimed at the
 * configured environment's URL.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;

import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;

/**
 * The SDK's calls. Server transactions run one at a time on the executor and end in the
 * callback; the applet is read on the caller's thread. Any failure reaches the app as a
 * MobileKeysException from the error handler.
 */
public class DefaultMobileKeys extends MobileKeysImpl {
    private final SeosSessionManager sessionManager;
    private final ExecutorAdapter executor;
    private final ApiConfiguration configuration;
    private final Queue<PendingCommand> requestQueue;
    private final StorageListener storageListener;
    private final DeviceInfo deviceInfo;
    private final SessionFactory sessionFactory;
    private final MobileKeyLister keyLister;
    private final EndpointInfoFetcher endpointInfoFetcher;
    private final ErrorHandler errorHandler;
    private final RetryingConnectionCallback readback;

    public DefaultMobileKeys(SeosSessionManager sessionManager, ExecutorAdapter executor, ApiConfiguration configuration,
                             Queue<PendingCommand> requestQueue, StorageListener storageListener, DeviceInfo deviceInfo,
                             ConnectionGate connectionGate, SessionFactory sessionFactory, MobileKeyLister keyLister,
                             EndpointInfoFetcher endpointInfoFetcher, ErrorHandler errorHandler) {
        this.sessionManager = sessionManager;
        this.executor = executor;
        this.configuration = configuration;
        this.requestQueue = requestQueue;
        this.storageListener = storageListener;
        this.deviceInfo = deviceInfo;
        this.sessionFactory = sessionFactory;
        this.keyLister = keyLister;
        this.endpointInfoFetcher = endpointInfoFetcher;
        this.errorHandler = errorHandler;
        // The connection gate is used only here, by the readback helper, so it is not kept as a
        // field.
        this.readback = new RetryingConnectionCallback(executor, connectionGate, sessionManager);
    }

    @Override
    public void applicationStartup(final MobileKeysCallback callback) {
        // Startup creates its session with no endpoint info and an empty list, because nothing has
        // been read from the applet yet.
        run(callback, () -> sessionFactory.createSession(callback, httpClient(),
                new EndpointContext(null, deviceInfo, configuration, sessionManager), deviceInfo, requestQueue,
                Collections.emptyList()));
    }

    @Override
    public boolean isEndpointSetupComplete() throws MobileKeysException {
        // A failure to read the applet surfaces as MobileKeysException from getEndpointInfo.
        return getEndpointInfo().isPersonalized();
    }

    /** The endpoint's own data from the applet goes to the server with the invitation. */
    @Override
    public void endpointSetup(final MobileKeysCallback callback, final String invitationCode) {
        // fetch() runs inside the Callable on the executor thread, so an applet read failure
        // reaches the callback rather than throwing to the caller.
        run(callback, () -> new SetupSessionTask(requestQueue, configuration.environment(), httpClient(),
                SecureRequests.setupPath(invitationCode), callback,
                new EndpointContext(endpointInfoFetcher.fetch(), deviceInfo, configuration, sessionManager),
                storageListener, deviceInfo));
    }

    @Override
    public void endpointUpdate(MobileKeysCallback callback) {
        // Update and unregister differ only in the server path they pass to serverCommands.
        serverCommands(SecureRequests.UPDATE_PATH, callback);
    }

    @Override
    public void unregisterEndpoint(MobileKeysCallback callback) {
        serverCommands(SecureRequests.UNREGISTER_PATH, callback);
    }

    @Override
    public EndpointInfo getEndpointInfo() throws MobileKeysException {
        return call(endpointInfoFetcher::fetch);
    }

    @Override
    public List<MobileKey> listMobileKeys() throws MobileKeysException {
        return call(keyLister::listKeys);
    }

    @Override
    public ReaderSession openReaderSession() throws MobileKeysException {
        return call(() -> sessionManager.openReaderSession(sessionManager.getAppletAid(), false));
    }

    /** At most one readback each five seconds, once the connection gate is ready. */
    @Override
    public void scheduleReadback() {
        readback.retryIfNeeded();
    }

    /** The server's commands for this endpoint, acknowledged under its endpoint ID. */
    private void serverCommands(final String path, final MobileKeysCallback callback) {
        // The endpoint ID is read when the task runs rather than when it is scheduled, so it
        // reflects the applet state at that moment.
        run(callback, () -> new ServerCommandTask(path, configuration.applicationId(),
                endpointInfoFetcher.fetch().getEndpointId(), deviceInfo, httpClient(), sessionManager, callback,
                storageListener));
    }

    private HttpClient httpClient() {
        // The environment is read on every call, so a configuration change applies to the next
        // transaction.
        return new DefaultHttpClient(configuration.environment().url());
    }

    private void run(final MobileKeysCallback callback, final Callable<ApduExchanger> task) {
        executor.schedule(() -> {
            TaskResult result;
            try {
                // One try covers both constructing the task and executing it, so constructor
                // failures and execution failures take the same callback path.
                result = task.call().execute();
            } catch (Exception e) {
                callback.handleMobileKeysTransactionFailed(errorHandler.toMobileKeysException(e));
                // Returning here keeps a failed transaction from also reaching notifyCallback, so
                // the callback hears either the failure or the result.
                return;
            }
            result.notifyCallback();
        });
    }

    /**
     * Every Exception, checked or not, becomes a MobileKeysException; Errors are not caught and
     * propagate unchanged.
     */
    private <T> T call(Callable<T> job) throws MobileKeysException {
        try {
            return job.call();
        } catch (Exception e) {
            throw errorHandler.toMobileKeysException(e);
        }
    }
}
