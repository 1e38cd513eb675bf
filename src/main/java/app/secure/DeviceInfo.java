/*
 * Supplies the phone's properties, read fresh from Build, PackageManager and TelephonyManager on
 * each call. It also keeps the endpoint's state in the private "endpoint" SharedPreferences.
 * Writes use apply: later reads of these preferences see the new value at once, while the disk
 * write happens asynchronously. The SDK version is reported from fixed constants.
 */
package app.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.UUID;

/**
 * The phone's properties as the credential server and analytics see them, and the endpoint's own
 * state: the session token sent at setup, the Seos ID with the time it was stored, the download URL
 * and the last time each device finished an update.
 */
public class DeviceInfo {
    private static final String PREFERENCES = "endpoint";
    private static final String SESSION_TOKEN = "sessionToken";
    private static final String SEOS_ID = "seosId";
    private static final String SEOS_ID_TIME = "seosIdTime";
    private static final String DOWNLOAD_URL = "downloadUrl";
    /**
     * A prefix joined with a device ID, so each device gets its own key, for example
     * "lastSeen.abc".
     */
    private static final String LAST_SEEN = "lastSeen.";

    private static final int MAJOR_VERSION = 1;
    private static final int MINOR_VERSION = 0;
    private static final int PATCH_VERSION = 0;

    private final Context context;
    private final SharedPreferences preferences;

    public DeviceInfo(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getSessionToken() {
        // Null until startSession has run once.
        return preferences.getString(SESSION_TOKEN, null);
    }

    public void startSession() {
        // Each call stores a new random UUID and replaces any earlier token.
        preferences.edit().putString(SESSION_TOKEN, UUID.randomUUID().toString()).apply();
    }

    public void storeSeosId(String seosId, long timeMillis) {
        preferences.edit().putString(SEOS_ID, seosId).putLong(SEOS_ID_TIME, timeMillis).apply();
    }

    public void setDownloadUrl(String downloadUrl) {
        preferences.edit().putString(DOWNLOAD_URL, downloadUrl).apply();
    }

    public void setLastSeen(String deviceId, long timeMillis) {
        preferences.edit().putLong(LAST_SEEN + deviceId, timeMillis).apply();
    }

    /** Time since the Seos ID was stored, i.e. since setup; 0 before setup. */
    public long getElapsedMillis() {
        long storedAt = preferences.getLong(SEOS_ID_TIME, 0L);
        // 0 is both the missing-key default and the "not set up" marker. Example: stored at 1000
        // with the clock now at 61000 gives 60000.
        return storedAt == 0L ? 0L : System.currentTimeMillis() - storedAt;
    }

    /** The token the server knows this endpoint by. */
    public String accessToken() {
        // Returns the same value as getSessionToken, so it is null before startSession.
        return getSessionToken();
    }

    public String osVersion() {
        return Build.VERSION.RELEASE;
    }

    public String pushProvider() {
        return "NONE";
    }

    public boolean bleCapable() {
        return hasFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean hceCapable() {
        return hasFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
    }

    public String openMobileApi() {
        // Reports the feature as the text "true" or "false" rather than as a boolean.
        return Boolean.toString(hasFeature(PackageManager.FEATURE_SE_OMAPI_ESE));
    }

    public String manufacturer() {
        return Build.MANUFACTURER;
    }

    public String model() {
        return Build.MODEL;
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String simOperator() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns null when the device offers no telephony service.
        return telephony == null ? null : telephony.getSimOperatorName();
    }

    public boolean rootDetected() {
        // Checks only these two fixed paths for an su binary.
        return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
    }

    public String mobileSdkVersion() {
        // Builds the version string from the three constants, currently "1.0.0".
        return MAJOR_VERSION + "." + MINOR_VERSION + "." + PATCH_VERSION;
    }

    public int getMajorVersion() {
        return MAJOR_VERSION;
    }

    public int getMinorVersion() {
        return MINOR_VERSION;
    }

    public int getPatchVersion() {
        return PATCH_VERSION;
    }

    public String getPlatform() {
        return "Android";
    }

    private boolean hasFeature(String feature) {
        return context.getPackageManager().hasSystemFeature(feature);
    }
}
