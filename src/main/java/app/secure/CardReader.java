package app.secure;

/**
 * The reader of the in-memory secure element: each connection gets a card of its own. It is the
 * emulated card that DefaultSecureElementChannel drives.
 */
public class CardReader extends DefaultSecureElementChannel {
}
