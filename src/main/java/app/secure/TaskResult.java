package app.secure;

/** How a transaction ended; notifyCallback tells the transaction's callback, if it has one. */
public interface TaskResult {
    boolean isSuccessful();

    void notifyCallback();
}
