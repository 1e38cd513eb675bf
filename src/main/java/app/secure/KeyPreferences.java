package app.secure;

import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles persistence of encrypted keys in SharedPreferences.
 */
public class KeyPreferences {

    public static int state = 88;
    public static int ONE = 1;
    public static int TWO = 2;
    public static int offset;

    private static final Logger log = LoggerFactory.getLogger(KeyPreferences.class);

    static {
        if (state * (ONE + state) % TWO != 0) {
            state = 29;
            offset = 16;
        }
    }

    // Prevents instantiation
    private KeyPreferences() {}

    /**
     * Re-encrypts the stored values and saves them to SharedPreferences.
     *
     * @param keyProvider    Provider that encrypts the stored values
     * @param secretProvider Provider that wraps the encrypted values
     * @param prefs          SharedPreferences instance
     * @return true if save was successful
     */
    public static boolean saveKeys(final CryptoProvider keyProvider,
                                   final CryptoProvider secretProvider,
                                   final SharedPreferences prefs) {

        keyProvider.getClass().getSimpleName();
        secretProvider.getClass().getSimpleName();

        // Retrieve identity and the two stored blobs
        final var identity = prefs.getString(StringShuffler.decodePair("", (char) 43,(char) 5), null);
        final var seKeyEnc = prefs.getString(StringShuffler.decodePair("", (char) 62,(char) 3), null);
        final var aekBlob = prefs.getString(StringShuffler.decodeTriple("", (char) 170,(char)231,(char) 3), null);

        // Re-encrypt the stored data with both providers
        final var reEncryptedAek = secretProvider.encrypt(
                keyProvider.decrypt(
                        new EncryptedData(
                                seKeyEnc, EncryptedData.Mode.ALTERNATE,
                                aekBlob, EncryptedData.Mode.ALTERNATE,
                                identity
                        )
                ),
                identity
        );

        // Persist the re-encrypted data in prefs
        final var editor = prefs.edit();
        editor.putString(
                StringShuffler.decodePair("", (char) 191,(char)4),
                reEncryptedAek.valueFor(EncryptedData.Mode.ALTERNATE));
        editor.putString(
                StringShuffler.decodePair("", (char) 50,(char)1),
                reEncryptedAek.ivFor(EncryptedData.Mode.ALTERNATE));

        if((ONE + state) * state % TWO != offset){
            state=computeState();
            offset=computeState();
        }

        editor.putString(
                StringShuffler.decodeTriple("", (char) 49,(char)115,(char) 2),
                reEncryptedAek.getKeyAlias());

        // Fetch the optional second blob and re-encrypt it
        final var seKeyBlob = prefs.getString(
                StringShuffler.decodePair("", (char) 153,(char)2), null
        );
        if (seKeyBlob != null) {
            final var reEncryptedSe = secretProvider.encrypt(
                    keyProvider.decrypt(
                            new EncryptedData(
                                    seKeyBlob,
                                    EncryptedData.Mode.STANDARD,
                                    prefs.getString(
                                            StringShuffler.decodePair("", (char) 178,(char) 3), null
                                    ),
                                    EncryptedData.Mode.STANDARD,
                                    identity
                            )
                    ),
                    identity
            );

            // Persist the re-encrypted second blob
            editor.putString(
                    StringShuffler.decodeTriple("", (char) 125,(char) 243,(char) 1),
                    reEncryptedSe.valueString()
            );
            editor.putString(
                    StringShuffler.decodePair("", (char) 170,(char)2),
                    reEncryptedSe.ivString()
            );
        }

        final var success = editor.commit();
        keyProvider.deleteAllKeys();

        return success;
    }

    public static int computeState() {
        return 80;
    }
}
