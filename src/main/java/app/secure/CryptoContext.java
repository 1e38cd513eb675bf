package app.secure;

/** The crypto state a card runtime hands out; no caller reads a member of it. */
public class CryptoContext {
}
