package app.secure;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

/**
 * Makes the scan controller that feeds the reader connection controller.
 */
public class EventBridge {
    public ScanController createScanController(Context context, TaskExecutor executor, ScanListener listener, ScanConfiguration configuration) {
        return new ScanController(context, executor, listener, configuration);
    }
}
