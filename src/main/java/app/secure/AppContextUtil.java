package app.secure;

import android.content.Context;

import com.assaabloy.mobilekeys.api.tsm.Environment;

/** What the app sets up for the SDK. */
public final class AppContextUtil {
    private AppContextUtil() {
    }

    /** The custom credential server the app points the SDK at, or null when none is set. */
    public static String getServerUrl(Context context) {
        return System.getProperty(Environment.SERVER_URL_PROPERTY);
    }
}
