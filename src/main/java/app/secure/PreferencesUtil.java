package app.secure;

import android.content.Context;
import android.content.SharedPreferences;

/** The preferences the analytics keep: the last startup state and the enabled event names. */
public final class PreferencesUtil {
    private static final String PREFERENCES = "analytics";

    private PreferencesUtil() {
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
