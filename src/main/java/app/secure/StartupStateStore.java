/*
 * Stores the last reported startup status, tagged with a prefix, in shared preferences so that a
 * caller can tell when it has changed.
 */
package app.secure;

import android.content.SharedPreferences;

public class StartupStateStore
{
    private static final String STARTUP_STATE_KEY = "startupState";

    private final String statePrefix;
    private final SharedPreferences preferences;

    public StartupStateStore(String statePrefix, SharedPreferences preferences)
    {
        this.statePrefix = statePrefix;
        this.preferences = preferences;
    }

    private String stateKey(int status)
    {
        return statePrefix + "|" + status;
    }

    /**
     * Commits and returns true only when prefix|status differs from the stored value. With prefix
     * v and status 3, the first call compares against the empty default and saves "v|3"; repeating
     * the call returns false.
     */
    public boolean saveState(int status)
    {
        String startupState = preferences.getString(STARTUP_STATE_KEY, "");
        String newStartupState = stateKey(status);

        if (!startupState.equals(newStartupState)) {
            preferences.edit()
                    .putString(STARTUP_STATE_KEY, newStartupState)
                    .commit();
            return true;
        }
        return false;
    }
}
