package app.secure;

/** A server transaction (setup, update, a check) that runs to its end and gives its result. */
public interface ApduExchanger {
    TaskResult execute();
}
