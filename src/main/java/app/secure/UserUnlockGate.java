package app.secure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.os.UserManagerCompat;

/**
 * Ready once the user has unlocked the device since it started: the secure element's vault lives
 * in credential-protected preferences and the Android key store. A listener waiting for that is
 * told on the unlock broadcast, until it reports itself connected.
 */
public class UserUnlockGate implements ConnectionGate {
    private final Context context;
    private BroadcastReceiver receiver;

    public UserUnlockGate(Context context) {
        this.context = context;
    }

    @Override
    public boolean isReady() {
        return UserManagerCompat.isUserUnlocked(context);
    }

    @Override
    public synchronized void onConnected() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public synchronized void whenReady(final ConnectionGateListener listener) {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    listener.onReady();
                }
            };
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_UNLOCKED));
        }
    }
}
