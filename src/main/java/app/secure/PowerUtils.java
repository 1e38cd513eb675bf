/*
 * Reports whether the device screen is interactive, choosing the API by platform level.
 */
package app.secure;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public final class PowerUtils {
    private PowerUtils() {
    }

    public static boolean isScreenActive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20 (KITKAT_WATCH); older releases fall back to isScreenOn.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) ? powerManager.isInteractive() : powerManager.isScreenOn();
    }
}
