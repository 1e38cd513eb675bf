/*
 * Checked exception that carries the StatusWord to answer with, along with a message and an
 * optional cause; getStatusWord returns it unchanged.
 */
package app.secure;

import com.assaabloy.seos.access.apdu.StatusWord;

/** A failure that answers the reader with its status word. */
public class StatusWordException extends Exception {
    private final StatusWord statusWord;

    public StatusWordException(String message, StatusWord statusWord) {
        super(message);
        this.statusWord = statusWord;
    }

    public StatusWordException(String message, Throwable cause, StatusWord statusWord) {
        super(message, cause);
        this.statusWord = statusWord;
    }

    public StatusWord getStatusWord() {
        return statusWord;
    }
}
