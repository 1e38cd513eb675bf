package app.secure;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the app in the foreground, showing the scan's notification, while readers are scanned for.
 */
public class ScanService extends Service {
    public static final String EXTRA_NOTIFICATION = "notification";
    private static final int NOTIFICATION_ID = 0x5CA1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
        startForeground(NOTIFICATION_ID, notification);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
