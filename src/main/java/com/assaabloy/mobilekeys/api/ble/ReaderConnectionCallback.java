package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import app.secure.EventBus;
import app.secure.ReaderEventBuilder;

/**
 * Delivers the reader connection events to one listener, on the main thread.
 */
public class ReaderConnectionCallback {
    private final Context context;
    private EventBus.Subscriber<ReaderEventBuilder> receiver;

    public ReaderConnectionCallback(Context context) {
        this.context = context;
    }

    /**
     * Replaces the listener registered before, if any.
     */
    public void registerReceiver(final ReaderConnectionListener listener) {
        unregisterReceiver();
        receiver = event -> event.deliverTo(listener);
        EventBus.getInstance(context).subscribe(ReaderEventBuilder.class, receiver);
    }

    public void unregisterReceiver() {
        if (receiver != null) {
            EventBus.getInstance(context).unsubscribe(receiver);
            receiver = null;
        }
    }
}
