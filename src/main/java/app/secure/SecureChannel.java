package app.secure;

/** A channel that encrypts stored data under keys named by {@link KeyAlias}. */
public interface SecureChannel {

    /** The two key aliases: a new key goes under the alias the current one does not use. */
    enum KeyAlias {
        DEFAULT,
        ROTATED;

        /** The alias of that name, or the fallback when there is none. */
        public static KeyAlias lookup(String name, KeyAlias fallback) {
            for (KeyAlias alias : values()) {
                if (alias.name().equals(name)) {
                    return alias;
                }
            }
            return fallback;
        }

        /** The alias a replacing key takes. */
        public KeyAlias resolve() {
            return this == DEFAULT ? ROTATED : DEFAULT;
        }
    }
}
