package app.secure;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** Settings the host app gives in its manifest, as application meta-data. */
public final class AppContextUtil {
    /** The meta-data entry naming the server the SDK reports to. */
    public static final String SERVER_URL_KEY = "app.secure.SERVER_URL";

    private AppContextUtil() {
    }

    /** The server URL from the manifest, or null when the app sets none. */
    public static String getServerUrl(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(SERVER_URL_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
