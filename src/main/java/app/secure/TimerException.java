package app.secure;

/**
 * A session step failed; fatal when the link cannot go on.
 */
public class TimerException extends RuntimeException {
    public final boolean fatal;

    public TimerException(String message) {
        this(message, false);
    }

    public TimerException(String message, boolean fatal) {
        super(message);
        this.fatal = fatal;
    }
}
