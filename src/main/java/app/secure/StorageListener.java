package app.secure;

public interface StorageListener {
    void onRemove(String data);

    void onClear();

    void onEvent(EventInfo data);

    void onStatus(final String name, final int status);

    void onKind(EventInfo.EventKind kind);
}
