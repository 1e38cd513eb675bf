package app.secure;

/** The credential server could not be reached or its answer not read. */
public class ApduTransportException extends Exception {
    public ApduTransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
