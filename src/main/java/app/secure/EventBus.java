/*
 * Keeps a map from event class to subscriber lists that subscribe, unsubscribe and post all share.
 * Post looks up only the exact class given, so subscribers of a supertype hear nothing, and it
 * queues one task per subscriber on the main looper. The single instance is created lazily.
 */
package app.secure;

import android.content.Context;
import android.os.Handler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app-wide bus for SDK events. An event is posted under its type and reaches every subscriber
 * of that type on the main thread.
 */
public final class EventBus {

    public interface Subscriber<T> {
        void onEvent(T event);
    }

    private static EventBus instance;

    private final Handler mainThread;
    private final Map<Class<?>, List<Subscriber<?>>> subscribers = new ConcurrentHashMap<>();

    private EventBus(Context context) {
        this.mainThread = new Handler(context.getMainLooper());
    }

    /**
     * The first caller's context fixes the looper; a context passed on a later call is ignored.
     */
    public static synchronized EventBus getInstance(Context context) {
        if (instance == null) {
            instance = new EventBus(context);
        }
        return instance;
    }

    public <T> void subscribe(Class<T> type, Subscriber<? super T> subscriber) {
        // computeIfAbsent creates each list once even under concurrent subscribes; a subscriber
        // added twice is kept twice and called twice.
        subscribers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(subscriber);
    }

    public void unsubscribe(Subscriber<?> subscriber) {
        for (List<Subscriber<?>> list : subscribers.values()) {
            list.remove(subscriber);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> void post(final T event, Class<T> type) {
        List<Subscriber<?>> list = subscribers.get(type);
        if (list == null) {
            return;
        }
        for (final Subscriber<?> subscriber : list) {
            // The copy-on-write list is iterated as a snapshot, so a subscriber removed after post
            // still receives the queued event.
            mainThread.post(() -> ((Subscriber<T>) subscriber).onEvent(event));
        }
    }
}
