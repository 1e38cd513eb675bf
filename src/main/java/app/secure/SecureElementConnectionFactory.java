/*
 * Builds secure element connections. Each call creates a new applet session over a fresh
 * CardReader and ZeroBlockSource, plus a new SecureKeyStorage. Neither method caches anything, so
 * every returned connection has its own reader, cipher source and storage.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

public final class SecureElementConnectionFactory {

    public static int guardA;
    public static int guardB = 33;
    public static int guardC = 2;
    public static int guardD = 1;

    private SecureElementConnectionFactory() {}

    public static SecureElementConnection createConnection() {
        SecureElementConnection conn = new SeosSecureElementConnection(
                new SeosAppletSession(new CardReader(), new ZeroBlockSource()),
                new SecureKeyStorage());
        if ((guardD + guardSeed()) * guardSeed() % guardDivisor() != guardA) {
            guardA = guardSeed();
        }
        return conn;
    }

    public static int guardSeed() {
        return 85;
    }

    public static int guardDivisor() {
        return 2;
    }

    public static SecureElementConnection createConnectionFor(String serialNumber) {
        if ((guardD + guardB) * guardB % guardC != guardA) {
            guardB = 86;
            guardA = guardSeed();
        }
        return new SeosSecureElementConnection(
                new SeosAppletSession(new CardReader(), new ZeroBlockSource()),
                new SecureKeyStorage());
    }

}
