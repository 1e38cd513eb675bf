/*
 * Exposes the mobile keys SDK to React Native JavaScript as promise-based methods and device
 * events. startup initializes the shared MobileKeysApi singleton with a tap trigger and the app
 * identity, then registers this module as the listener for reader connection broadcasts. The
 * endpoint and key methods call into the singleton's MobileKeys and settle their promise either
 * directly or through MobileKeysCallbackPromise. Scanning runs in the foreground under an ongoing
 * notification. Reader opened, failed and closed callbacks become JS events whose names
 * getConstants publishes. The listener registration is released in onCatalystInstanceDestroy.
 */
package com.galnenex.rn.seos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.ScanMode;
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class GalneNexSeosModule extends ReactContextBaseJavaModule implements ReaderConnectionListener {

  /**
   * Adapts the SDK's asynchronous transaction callback to a JS promise: completion resolves with
   * null, and failure rejects with the SDK exception.
   */
  private static class MobileKeysCallbackPromise implements MobileKeysCallback {
    final Promise promise;

    public MobileKeysCallbackPromise(Promise promise) {
      this.promise = promise;
    }

    @Override
    public void handleMobileKeysTransactionCompleted() {
      promise.resolve(null);
    }

    @Override
    public void handleMobileKeysTransactionFailed(MobileKeysException e) {
      promise.reject(e);
    }
  }

  /**
   * The same id names the channel created on newer Android versions and the channel the scan
   * notification is posted to, so the two must match.
   */
  private static final String SCAN_CHANNEL_ID = "mount-kelvin-seos";
  private static final String SCAN_CHANNEL_NAME = "Foreground Seos scan service";
  private static final String SCAN_CHANNEL_DESCRIPTION = "Scanning for ASSA ABLOY Mobile Access locks";

  private final ReactApplicationContext reactContext;
  private static final String EV_READER_CONNECTION_CLOSED = "seosReaderConnectionClosed";
  private static final String EV_READER_CONNECTION_FAILED = "seosReaderConnectionFailed";
  private static final String EV_READER_CONNECTION_OPENED = "seosReaderConnectionOpened";

  /**
   * Non-null only while this module's receiver is registered. startup sets it and
   * onCatalystInstanceDestroy clears it, which keeps registration to one at a time.
   */
  private ReaderConnectionCallback readerConnectionCallback = null;

  public GalneNexSeosModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "GalneNexSeos";
  }

  /**
   * Publishes the event name strings so JavaScript subscribes with exactly the names
   * emitDeviceEvent uses.
   */
  @Override
  public Map<String, Object> getConstants() {
    return new HashMap<String, Object>() {{
      put("EV_READER_CONNECTION_CLOSED", EV_READER_CONNECTION_CLOSED);
      put("EV_READER_CONNECTION_FAILED", EV_READER_CONNECTION_FAILED);
      put("EV_READER_CONNECTION_OPENED", EV_READER_CONNECTION_OPENED);
    }};
  }

  /**
   * Renders the calendar's instant in UTC with a literal Z. For example, 14:05:09 in a UTC+2 zone
   * becomes T12:05:09Z. A new formatter per call means no formatter state is shared between calls.
   */
  private static String formatDate(Calendar date) {
    final SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    return dateFormatUTC.format(date.getTime());
  }

  private void emitDeviceEvent(String type, Object data) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(type, data);
  }

  @Override
  public void onReaderConnectionClosed(Reader reader, OpeningResult openingResult) {
    final WritableMap result = Arguments.createMap();
    result.putString("type", openingResult.getOpeningType().name());
    result.putString("status", openingResult.getOpeningStatus().name());
    final WritableArray array = Arguments.createArray();
    // Java bytes are signed, so each payload byte reaches JS as an int from -128 to 127; for
    // example, 0xFF arrives as -1.
    for (byte b : openingResult.getStatusPayload()) {
      array.pushInt(b);
    }
    result.putArray("payload", array);
    emitDeviceEvent(EV_READER_CONNECTION_CLOSED, result);
  }

  @Override
  public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus) {
    final WritableMap result = Arguments.createMap();
    result.putString("type", openingType.name());
    result.putString("status", openingStatus.name());
    emitDeviceEvent(EV_READER_CONNECTION_FAILED, result);
  }

  @Override
  public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
    final WritableMap result = Arguments.createMap();
    result.putString("type", openingType.name());
    emitDeviceEvent(EV_READER_CONNECTION_OPENED, result);
  }

  @ReactMethod
  public void startup(String applicationId, String applicationDescription, Promise promise) {
    Context context = reactContext.getApplicationContext();
    MobileKeysApi mobileKeysApi = MobileKeysApi.getInstance();

    // An already initialized API resolves at once and skips configuration. The listener check
    // below still runs, so a new module instance still registers its receiver.
    if (mobileKeysApi.isInitialized()) {
      promise.resolve(null);
    } else {
      // setup scan configuration
      OpeningTrigger[] openingTriggers = new OpeningTrigger[] { new TapOpeningTrigger(context) };
      ScanConfiguration scanConfig = new ScanConfiguration.Builder(openingTriggers, 1)
        .setScanMode(ScanMode.OPTIMIZE_PERFORMANCE)
        .setRssiSensitivity(RssiSensitivity.HIGH)
        .build();

      ApiConfiguration apiConfig = new ApiConfiguration.Builder()
        .setApplicationId(applicationId)
        .setApplicationDescription(applicationDescription)
        .build();

      mobileKeysApi.initialize(context, apiConfig, scanConfig);
      // The promise settles later through the callback when application startup completes or
      // fails, not when this call returns.
      mobileKeysApi.getMobileKeys().applicationStartup(new MobileKeysCallbackPromise(promise));
    }

    // Registers only when no receiver is held, so repeated startup calls do not deliver each
    // reader event twice.
    if (readerConnectionCallback == null) {
      readerConnectionCallback = new ReaderConnectionCallback(context);
      readerConnectionCallback.registerReceiver(this);
    }
  }

  /**
   * Resolves with the SDK's boolean; a MobileKeysException thrown by the check becomes a
   * rejection.
   */
  @ReactMethod
  public void isEndpointSetup(Promise promise) {
    MobileKeys mobileKeys = MobileKeysApi.getInstance().getMobileKeys();
    try {
      // check if endpoint has been setup
      promise.resolve(mobileKeys.isEndpointSetupComplete());
    } catch (MobileKeysException e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void setupEndpoint(String code, Promise promise) {
    MobileKeysApi mobileKeysApi = MobileKeysApi.getInstance();
    MobileKeys mobileKeys = mobileKeysApi.getMobileKeys();
    // setup endpoint with an endpoint code
    mobileKeys.endpointSetup(new MobileKeysCallbackPromise(promise), code);
  }

  @ReactMethod
  public void updateEndpoint(Promise promise) {
    MobileKeysApi mobileKeysApi = MobileKeysApi.getInstance();
    MobileKeys mobileKeys = mobileKeysApi.getMobileKeys();
    // update endpoint
    mobileKeys.endpointUpdate(new MobileKeysCallbackPromise(promise));
  }

  @ReactMethod
  public void unregisterEndpoint(Promise promise) {
    MobileKeysApi mobileKeysApi = MobileKeysApi.getInstance();
    MobileKeys mobileKeys = mobileKeysApi.getMobileKeys();
    // unregister endpoint
    mobileKeys.unregisterEndpoint(new MobileKeysCallbackPromise(promise));
  }

  /**
   * Returns only the endpoint id and Seos id of the info object, as a JS map.
   */
  @ReactMethod
  public void getEndpointInfo(Promise promise) {
    MobileKeys mobileKeys = MobileKeysApi.getInstance().getMobileKeys();
    try {
      // fetch endpoint info
      EndpointInfo endpointInfo = mobileKeys.getEndpointInfo();
      WritableMap result = Arguments.createMap();
      result.putString("endpointId", endpointInfo.getEndpointId());
      result.putString("seosId", endpointInfo.getSeosId());
      promise.resolve(result);
    } catch (MobileKeysException e) {
      promise.reject(e);
    }
  }

  /**
   * Each key becomes a map with UTC-formatted begin and end dates plus issuer and label. An empty
   * key list resolves with an empty array.
   */
  @ReactMethod
  public void listMobileKeys(Promise promise) {
    MobileKeys mobileKeys = MobileKeysApi.getInstance().getMobileKeys();
    try {
      // list all mobile keys
      List<MobileKey> mobileKeyList = mobileKeys.listMobileKeys();
      WritableArray results = Arguments.createArray();
      for (MobileKey mobileKey : mobileKeyList) {
        WritableMap result = Arguments.createMap();
        result.putString("beginDate", formatDate(mobileKey.getBeginDate()));
        result.putString("endDate", formatDate(mobileKey.getEndDate()));
        result.putString("issuer", mobileKey.getIssuer());
        result.putString("label", mobileKey.getLabel());
        results.pushMap(result);
      }
      promise.resolve(results);
    } catch (MobileKeysException e) {
      promise.reject(e);
    }
  }

  /**
   * Low importance keeps the scan notification silent. Creating a channel with an existing id does
   * not add a duplicate, so this can run on every scan start.
   */
  private static void createScanNotificationChannel(Context context) {
    NotificationChannel channel = new NotificationChannel(SCAN_CHANNEL_ID, SCAN_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
    channel.setDescription(SCAN_CHANNEL_DESCRIPTION);

    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    notificationManager.createNotificationChannel(channel);
  }

  /**
   * Channels exist only from Android O, so the channel is created only there; older versions
   * ignore the channel id. The notification is ongoing so it cannot be swiped away, and it is
   * secret so it is hidden on the lock screen.
   */
  private static Notification createScanNotification(Context context) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createScanNotificationChannel(context);
    }

    NotificationCompat.Builder builder =
      new NotificationCompat.Builder(context, SCAN_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification_seos)
        .setContentTitle("Scanning for nearby locks")
        .setOngoing(true)
        .setVisibility(Notification.VISIBILITY_SECRET);

    return builder.build();
  }

  /**
   * Copies the JS number array into an Integer array, sets it as the lock service codes on the
   * controller's current scan configuration, and then starts foreground scanning. The codes are
   * set before the scan starts so that this scan uses them. An empty array sets zero codes.
   */
  @ReactMethod
  public void startReaderScan(ReadableArray codes, Promise promise) {
    Context context = reactContext.getApplicationContext();
    MobileKeysApi mobileKeysApi = MobileKeysApi.getInstance();
    ReaderConnectionController readerConnectionController = mobileKeysApi.getReaderConnectionController();
    Integer[] serviceCodes = new Integer[codes.size()];
    for (int i = 0; i < codes.size(); i++) {
      serviceCodes[i] = codes.getInt(i);
    }

    readerConnectionController.getScanConfiguration().setLockServiceCodes(serviceCodes);
    readerConnectionController.startForegroundScanning(createScanNotification(context));
    // Resolves as soon as scanning is started, not when a reader is found; readers are reported
    // through the connection events.
    promise.resolve(null);
  }

  @ReactMethod
  public void stopReaderScan(Promise promise) {
    MobileKeysApi mobileKeysApi = MobileKeysApi.getInstance();
    ReaderConnectionController readerConnectionController = mobileKeysApi.getReaderConnectionController();
    // Resolves right after the stop request, with no result from the controller.
    readerConnectionController.stopScanning();
    promise.resolve(null);
  }

  @Override
  public void onCatalystInstanceDestroy() {
    super.onCatalystInstanceDestroy();
    // Unregisters the receiver and drops the reference so that a later startup on a new bridge can
    // register again.
    if (readerConnectionCallback != null) {
      readerConnectionCallback.unregisterReceiver();
      readerConnectionCallback = null;
    }
  }
}
