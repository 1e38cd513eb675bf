/*
 * Tags each session timeout with a label; APDU keeps capitals, the others are lowercase.
 */
package app.secure;

/**
 * Which session timer ran out.
 */
public enum TimeoutReason {
    CONNECTION("connection"),
    DISCONNECTION("disconnection"),
    APDU("APDU"),
    FRAGMENT("fragment");

    public final String label;

    TimeoutReason(String label) {
        this.label = label;
    }
}
