package app.secure;

import android.content.Context;
import android.content.SharedPreferences;

/** The preferences file where the SDK keeps its settings. */
public final class PreferencesUtil {
    private static final String PREFERENCES_NAME = "sdk_settings";

    private PreferencesUtil() {
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
