package app.secure;

/** The result of a transaction that has no callback to tell. */
public class CompletedResult implements TaskResult {
    private final boolean successful;

    public CompletedResult(boolean successful) {
        this.successful = successful;
    }

    @Override
    public boolean isSuccessful() {
        return successful;
    }

    @Override
    public void notifyCallback() {
    }
}
