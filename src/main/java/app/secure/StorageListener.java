/*
 * Callbacks for user removal, clearing, events, status changes and event kinds.
 */
package app.secure;

public interface StorageListener {
    void onRemove(String userId);

    void onClear();

    void onEvent(EventInfo event);

    void onStatus(final String userIdentity, final int status);

    void onKind(EventInfo.EventKind kind);
}
