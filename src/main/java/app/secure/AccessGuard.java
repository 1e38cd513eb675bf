package app.secure;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;

/**
 * Guards the file system's plain reads: they are allowed only while an applet is selected on the
 * card, that is inside a card session.
 */
public final class AccessGuard {

    private AccessGuard() {
    }

    public static void check() {
        if (JCSystem.getAID() == null) {
            ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        }
    }
}
