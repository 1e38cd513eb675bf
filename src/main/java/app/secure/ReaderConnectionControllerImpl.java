/*
 * Runs reader discovery and one-at-a-time BLE opening sessions for the Mobile Keys API.
 * startScanning builds the event queue, connector, scan controller, GATT session and mediator on
 * the executor. Scan results then enter onScanReceived, where the mediator decides whether to open
 * a reader, and connectToDevice starts a session report and asks the GATT session to connect.
 * Session callbacks fill the report, and onEotReceived or onSessionFailed finish it by posting
 * reader events, reporting the session and telling the mediator. Each ending path calls
 * scheduleTimeoutReset, and closeSession tears the parts down on the executor.
 */
package app.secure;

import android.bluetooth.BluetoothDevice;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.BleScanner;
import com.assaabloy.mobilekeys.api.ble.BleSessionReport;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction;
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.ble.ReaderVisibilityEvent;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.ScanStateEvent;
import com.assaabloy.mobilekeys.api.ble.SessionState;
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReaderConnectionControllerImpl implements ReaderConnectionController, BleScanner, ReaderConnectionListener, ReaderEvents.Listener, SessionListener, ScanListener, ReaderScanListener, ApduChannel {

    private static final Logger log = LoggerFactory.getLogger(ReaderConnectionControllerImpl.class);

    /**
     * Set on the executor by startScanning and cleared by closeSession; every EventBus lookup and
     * the receiver unregistering use it, so it is null until startScanning's task has run.
     */
    private Context context;
    /**
     * Only the second constructor sets this, and startForegroundScanning and stopScanning read it,
     * so those two methods need that constructor.
     */
    private Context appContext;
    private final TaskExecutor executor;
    private final EventBridge bridge;
    private final LockHandler lockHandler;
    private final SessionFactory sessionFactory;
    private final BleSessionKeys sessionKeys;

    private ScanConfiguration scanConfiguration;
    private OpeningTriggerMediator mediator;
    private ScanController scanController;
    private EventQueue eventQueue;
    /**
     * Replaced with a fresh report on each connectToDevice call; the fragment, state, timeout and
     * EOT callbacks all write into whichever report is current.
     */
    private BleSessionReport sessionReport;

    /**
     * Internal broadcast action that shares one IntentFilter with the platform ACL disconnect
     * action in startScanning.
     */
    private static final String DISCONNECT_ACTION = "com.assaabloy.mobilekeys.api.ble.internal.BluetoothManager.DISCONNECT_ACTION";

    private BroadcastReceiver disconnectReceiver;
    /**
     * Assigned only when gattConnection.connect succeeds; the timeout, EOT and failure callbacks
     * read the reader and opening type from it.
     */
    private OpeningTriggerAction currentAction;

    private Connector connector;


    private EventReporter eventReporter;

    /**
     * Stamped with elapsedRealtime by scheduleTimeoutReset and passed to reportSession; it stays 0
     * until the first reset task runs with a scan controller present.
     */
    private long lastActivityTime = 0;

    /**
     * The single GATT session; its isActive result decides busy checks, scan checks and whether
     * scan results are acted on.
     */
    private AbstractGattSession gattConnection;

    public ReaderConnectionControllerImpl(TaskExecutor executor,
                                       EventBridge bridge,
                                       LockHandler lockHandler,
                                       SessionFactory sessionFactory,
                                       BleSessionKeys sessionKeys) {
        this.executor = executor;
        this.bridge = bridge;
        this.lockHandler = lockHandler;
        this.sessionFactory = sessionFactory;
        this.sessionKeys = sessionKeys;
    }

    /**
     * For scanning through the API: the application context and the configuration to scan with.
     */
    public ReaderConnectionControllerImpl(Context context,
                                       ScanConfiguration scanConfiguration,
                                       TaskExecutor executor,
                                       EventBridge bridge,
                                       LockHandler lockHandler,
                                       SessionFactory sessionFactory,
                                       BleSessionKeys sessionKeys) {
        this(executor, bridge, lockHandler, sessionFactory, sessionKeys);
        this.appContext = context.getApplicationContext();
        this.scanConfiguration = scanConfiguration;
    }

    @Override
    public ScanConfiguration getScanConfiguration() {
        return this.scanConfiguration;
    }

    /**
     * The service start is fire-and-forget; scanning itself begins through startScanning with a
     * new mediator built from the configuration's opening triggers and scanning parameters.
     */
    @Override
    public void startForegroundScanning(Notification notification) {
        ContextCompat.startForegroundService(appContext, new Intent(appContext, ScanService.class).putExtra(ScanService.EXTRA_NOTIFICATION, notification));
        startScanning(appContext, scanConfiguration, new OpeningTriggerMediator(scanConfiguration.getOpeningTriggers(), scanConfiguration.getReaderScanningParams()));
    }

    /**
     * closeSession only queues most of the teardown on the executor, so the service may be stopped
     * before that teardown has run.
     */
    @Override
    public void stopScanning() {
        closeSession();
        appContext.stopService(new Intent(appContext, ScanService.class));
    }

    /**
     * Busy means the single GATT session is active, whichever reader is passed. The reader
     * argument is not consulted, so only one connection exists at a time. Nothing is busy before
     * startScanning has set up the GATT connection.
     */
    private boolean isReaderBusy(Reader reader) {
        if (gattConnection != null && gattConnection.isActive()) {
            gattConnection.getDevice();
            return true;
        }

        return false;
    }

    private boolean canConnect(Reader reader) {
        return !isReaderBusy(reader);
    }

    /**
     * If the GATT session is busy, the action is dropped silently. Otherwise scanning is paused
     * and a report is opened before connecting. On success the action becomes current, reporting
     * starts and an opened event is posted. On failure only a timeout reset is scheduled, with no
     * failure event.
     */
    private void connectToDevice(OpeningTriggerAction action) {
        // The message is built but never used.
        StringBuilder message = new StringBuilder("connectToDevice, ScanAction.");
        message.append(action.action()).append(" OpeningType.").append(action.openingType());
        if (this.canConnect(action.reader())) {
            Reader reader = action.reader();
            this.scanController.pauseScanning();
            this.sessionReport = new BleSessionReport(action);
            // The factory receives this controller as the listener, so fragment, EOT and
            // session-state callbacks for the new connection come back here.
            ConnectionListener connection = this.sessionFactory.createConnection(this.scanConfiguration.getReaderConnectionParams(), this, this.executor,  this.sessionKeys);
            if (this.gattConnection.connect(reader, connection)) {
                this.currentAction = action;
                this.eventReporter.startReporting();
                this.onReaderConnectionOpened(reader, action.openingType());
            } else {
                this.scheduleTimeoutReset();
            }
        }

    }

    @Override
    public ReaderConnectionListener getReaderConnectionListener() {
        return this;
    }

    /**
     * Returns null instead of propagating the IllegalStateException that the API singleton throws.
     */
    public MobileKeys getMobileKeys() {
        try {
            return MobileKeysApi.getInstance().getMobileKeys();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * canConnect is checked here on the caller's thread and again inside connectToDevice on the
     * executor, because a session may become active between the two checks.
     */
    @Override
    public void open(final Reader reader, final OpeningType type) {
        if (this.canConnect(reader)) {
            this.executor.submit(new Runnable() {
                public void run() {
                    ReaderConnectionControllerImpl.this.connectToDevice(OpeningTriggerAction.openReader(reader, type));
                }
            });
        }

    }

    @Override
    public List<Reader> listReaders() {
        return connector.listReaders();
    }

    /**
     * The report records the timeout before the GATT link is torn down; a TIMED_OUT failure is
     * then posted. Unlike the EOT path, the mediator is not told the session finished.
     */
    @Override
    public void onTimeout(TimeoutReason event, long time) {
        this.sessionReport.onTimeout(event);
        this.gattConnection.requestDisconnect();
        this.gattConnection.closeGatt();
        this.scheduleTimeoutReset();
        this.onReaderConnectionFailed(this.currentAction.reader(), this.currentAction.openingType(), OpeningStatus.TIMED_OUT);
    }

    /**
     * Scan start is mirrored to the connector and mediator before listeners see the
     * ScanStateEvent.
     */
    @Override
    public void onScanningStarted() {
        this.connector.startScanning();
        this.mediator.start();
        EventBus.getInstance(this.context).post(ScanStateEvent.scanningStarted(), ScanStateEvent.class);
    }

    /**
     * Stop mirrors start in the same order: connector, mediator, then the posted event.
     */
    @Override
    public void onScanningStopped() {
        this.connector.stopScanning();
        this.mediator.stop();
        EventBus.getInstance(this.context).post(ScanStateEvent.scanningStopped(), ScanStateEvent.class);
    }

    /**
     * Scanning is only checked when a scan controller exists and no GATT session is active, so an
     * opening in progress is left alone.
     */
    @Override
    public void onScanCheck() {
        if (this.scanController != null && (this.gattConnection == null || !this.gattConnection.isActive())) {
            this.scanController.checkScanning();
        }

    }

    @Override
    public void onScanEnded() {

    }

    @Override
    public void onFragmentReceived(byte[] fragment) {
        this.sessionReport.fragmentReceived(fragment);
    }

    /**
     * A SUCCESS status posts a closed event whose OpeningResult carries the EOT payload; any other
     * status posts a failure with that status. The mediator then receives the status held by the
     * report rather than the EOT status directly, and a timeout reset follows.
     */
    @Override
    public void onEotReceived(byte[] data) {
        EotMessage eotMessage = new EotMessage(data);
        this.sessionReport.onEotReceived(eotMessage);
        if (eotMessage.getStatus() == OpeningStatus.SUCCESS) {
            this.onReaderConnectionClosed(this.currentAction.reader(), new OpeningResult(eotMessage.getStatus(), eotMessage.getPayload(), this.currentAction.openingType()));
        } else {
            this.onReaderConnectionFailed(this.currentAction.reader(), this.currentAction.openingType(), eotMessage.getStatus());
        }

        this.gattConnection.requestDisconnect();
        this.eventReporter.reportSession(this.sessionReport, this.lastActivityTime);
        this.mediator.sessionFinished(this.currentAction.getReaderAddress(), this.sessionReport.getOpeningStatus(), this.currentAction.openingType());
        this.scheduleTimeoutReset();
    }

    /**
     * CLOSED closes the report; other states are logged in sentence case. A state named
     * WAITING_FOR_DATA, for example, becomes "W" plus "aiting for data", giving "State updated:
     * Waiting for data".
     */
    @Override
    public void onSessionStateChanged(SessionState state) {
        if (state == SessionState.CLOSED) {
            this.sessionReport.onClose();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("State updated: %s", state.name().substring(0, 1).toUpperCase() + state.name().toLowerCase().substring(1).replace("_", " ")));
            this.sessionReport.logEvent(sb.toString());
        }
    }

    /**
     * Only the report and the scan timeout are updated; no reader event is posted and the mediator
     * is not told.
     */
    @Override
    public void onSessionDisconnected(ReaderHandle readerHandle, SessionState state) {
        if (readerHandle != null) {
            readerHandle.address();
        }

        state.name();

        this.sessionReport.onDisconnect(state);
        this.scheduleTimeoutReset();
    }

    /**
     * The outcome is always BLUETOOTH_COMMUNICATION_FAILED whatever the state; the handle is cast
     * to Reader for the posted failure event.
     */
    @Override
    public void onSessionFailed(ReaderHandle readerHandle, SessionState state) {
        if (readerHandle != null) {
            readerHandle.address();
        }

        state.name();

        this.onReaderConnectionFailed((Reader) readerHandle, this.currentAction.openingType(), OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED);
        this.sessionReport.onDisconnect(state);
        this.sessionReport.onClose(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED);
        this.eventReporter.reportSession(this.sessionReport, this.lastActivityTime);
        this.mediator.sessionFinished(this.currentAction.getReaderAddress(), OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED, this.currentAction.openingType());
        this.scheduleTimeoutReset();
    }

    /**
     * Records the status code and returns true for every code.
     */
    @Override
    public boolean onConnect(ReaderHandle readerHandle, int statusCode) {
        this.sessionReport.onConnect(statusCode);
        return true;
    }

    @Override
    public void onSendingFragment(byte[] fragment) {
        this.sessionReport.sendingFragment(fragment);
    }

    /**
     * Range changes go to the mediator first, then to the scan controller.
     */
    @Override
    public void onNoReadersInRange() {
        this.mediator.noReadersInRange();
        this.scanController.onNoReadersInRange();
    }

    @Override
    public void onReadersInRange() {
        this.mediator.readersInRange();
        this.scanController.onReadersInRange();
    }

    /**
     * Visibility events cast the handle to Reader; the three visibility callbacks differ only in
     * the event factory they use.
     */
    @Override
    public void onReaderAppeared(ReaderHandle readerHandle) {
        EventBus.getInstance(this.context).post(ReaderVisibilityEvent.readerAppeared((Reader) readerHandle), ReaderVisibilityEvent.class);
    }

    @Override
    public void onReaderDisappeared(ReaderHandle readerHandle) {
        EventBus.getInstance(this.context).post(ReaderVisibilityEvent.readerDisappeared((Reader) readerHandle), ReaderVisibilityEvent.class);
    }

    @Override
    public void onReaderUpdated(ReaderHandle readerHandle) {
        EventBus.getInstance(this.context).post(ReaderVisibilityEvent.readerUpdated((Reader) readerHandle), ReaderVisibilityEvent.class);
    }

    /**
     * Null when no MobileKeys instance is available or when it is of another type; startScanning
     * uses this to hand EventReporter the session keys or null.
     */
    public GattMobileKeysImpl getGattSession() {
        MobileKeys mobileKeys = getMobileKeys();
        return (mobileKeys instanceof GattMobileKeysImpl) ? (GattMobileKeysImpl) mobileKeys : null;
    }

    @Override
    public void onScanError(int errorCode) {

    }

    /**
     * All setup runs on the executor. eventQueue comes first, as the GATT connection takes its queue.
     * mediator.create comes last, once connector, scanController and gattConnection exist.
     */
    public void startScanning(final Context context, final ScanConfiguration scanConfiguration, final OpeningTriggerMediator mediator) {
        this.executor.submit(new Runnable() {
            public void run() {
                eventQueue = new EventQueue();
                ReaderConnectionControllerImpl.this.context = context;
                connector = createConnector(scanConfiguration, executor, scanConfiguration.getReaderScanningParams().getSignalFilterCreator());
                ReaderConnectionControllerImpl.this.mediator = mediator;
                // A null argument is passed when getGattSession yields nothing, so the reporter
                // can be built without session keys.
                eventReporter = new EventReporter(getGattSession() == null ? null : getGattSession().getSessionKeys());
                scanConfiguration.setScanListener(ReaderConnectionControllerImpl.this);
                ReaderConnectionControllerImpl.this.scanConfiguration = scanConfiguration;
                scanController = bridge.createScanController(context, executor, ReaderConnectionControllerImpl.this, scanConfiguration);
                scanController.start();
                // The GATT session shares the executor and takes the lock service UUIDs, the
                // connection parameters and the queue made at the start of this task.
                gattConnection = lockHandler.createGattSession(context, executor, scanConfiguration.lockServiceCodeUuids(), ReaderConnectionControllerImpl.this, scanConfiguration.getReaderConnectionParams(), eventQueue.getQueue());
                mediator.create(ReaderConnectionControllerImpl.this);

                // ACL disconnects are recorded by device address, and only once a connectToDevice
                // call has created a report; earlier broadcasts are ignored.
                class DisconnectReceiver extends BroadcastReceiver {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (sessionReport != null) {
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            String address = device.getAddress();
                            sessionReport.onAclDisconnect(address);
                        }
                    }
                }
                disconnectReceiver = new DisconnectReceiver();

                // Listens for both the internal DISCONNECT_ACTION and the platform ACL disconnect.
                // From Android 14 a receiver of the app's own action must say it is not exported.
                IntentFilter filter = new IntentFilter(DISCONNECT_ACTION);
                filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(disconnectReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(disconnectReceiver, filter);
                }
            }
        });
    }

    /**
     * cancelScanning runs at once on the caller's thread; the rest is queued on the executor. The
     * fields are nulled there, so isScanning and onScanCheck see no controller afterwards. The
     * receiver is unregistered only if startScanning had set the context.
     */
    public void closeSession() {
        if (this.scanController != null) {
            this.scanController.cancelScanning();
        }

        executor.execute(new Runnable() {
            public void run() {
                if (mediator != null) {
                    mediator.destroy();
                }

                if (scanController != null) {
                    scanController.release();
                    scanController = null;
                }

                if (gattConnection != null) {
                    gattConnection.closeGatt();
                    gattConnection = null;
                }

                if (connector != null) {
                    connector.close();
                    connector = null;
                }

                if (context != null) {
                    context.unregisterReceiver(disconnectReceiver);
                }

                context = null;
            }
        });
    }

    /**
     * False before startScanning's task has created the controller and after closeSession has
     * released it.
     */
    public boolean isScanning() {
        return this.scanController != null && this.scanController.isScanning();
    }

    /**
     * Results are ignored before setup and after teardown (connector null) and while a session is
     * active. An OPEN decision for a busy reader is reported to the mediator as BUSY. Otherwise
     * connectToDevice runs on the current thread, not through the executor as open does.
     */
    @Override
    public void onScanReceived(ReaderSessionInfo sessionInfo) {
        if (connector != null) {
            boolean sessionActive = gattConnection.isActive();
            Reader reader = connector.toReader(sessionInfo);
            if (!sessionActive) {
                OpeningTriggerAction action = this.mediator.scanReceived(reader);
                if (action.action() == OpeningTriggerAction.OpeningAction.OPEN) {
                    if (this.isReaderBusy(action.reader())) {
                        this.mediator.sessionFinished(action.getReaderAddress(), OpeningStatus.BUSY, action.openingType());
                    } else {
                        this.connectToDevice(action);
                    }
                }
            }
        }

    }

    /**
     * This controller fills two of the Connector's listener slots, so reader visibility and range
     * callbacks arrive here.
     */
    public Connector createConnector(ScanConfiguration configuration, TaskScheduler scheduler, SignalFilterCreator filterCreator) {
        return new Connector(configuration, scheduler, this, this, filterCreator);
    }

    /**
     * The opened, closed and failed reader events are all posted through the EventBus of the
     * context set by startScanning.
     */
    @Override
    public void onReaderConnectionClosed(Reader reader, OpeningResult result) {
        EventBus.getInstance(this.context).post(ReaderEventBuilder.readerConnectionClosed(reader, result), ReaderEventBuilder.class);
    }

    @Override
    public void onReaderConnectionFailed(Reader reader, OpeningType type, OpeningStatus status) {
        EventBus.getInstance(this.context).post(ReaderEventBuilder.readerConnectionFailed(reader, type, status), ReaderEventBuilder.class);
    }

    @Override
    public void onReaderConnectionOpened(Reader reader, OpeningType type) {
        EventBus.getInstance(this.context).post(ReaderEventBuilder.readerConnectionOpened(reader, type), ReaderEventBuilder.class);
    }

    /**
     * Runs on the executor; when the scan controller is already gone, neither lastActivityTime nor
     * the timeout is touched.
     */
    public void scheduleTimeoutReset() {
        this.executor.submit(new Runnable() {
            public void run() {
                if (scanController != null) {
                    lastActivityTime = SystemClock.elapsedRealtime();
                    scanController.resetTimeout();
                }

            }
        });
    }
}
