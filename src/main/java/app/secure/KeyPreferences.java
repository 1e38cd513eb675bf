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
     * @param keyProvider    Provider the stored values are encrypted with now; its keys are deleted afterwards
     * @param secretProvider Provider that encrypts the values anew
     * @param prefs          SharedPreferences instance
     * @return true if save was successful
     */
    public static boolean saveKeys(final CryptoProvider keyProvider,
                                   final CryptoProvider secretProvider,
                                   final SharedPreferences prefs) {

        keyProvider.getClass().getSimpleName();
        secretProvider.getClass().getSimpleName();

        // Retrieve the key alias and the stored value with its IV
        final var keyAlias = prefs.getString(StringShuffler.decodePair("", (char) 43,(char) 5), null);
        final var storedValue = prefs.getString(StringShuffler.decodePair("", (char) 62,(char) 3), null);
        final var storedIv = prefs.getString(StringShuffler.decodeTriple("", (char) 170,(char)231,(char) 3), null);

        // Re-encrypt the stored data with both providers
        final var reEncrypted = secretProvider.encrypt(
                keyProvider.decrypt(
                        new EncryptedData(
                                storedValue, EncryptedData.Mode.ALTERNATE,
                                storedIv, EncryptedData.Mode.ALTERNATE,
                                keyAlias
                        )
                ),
                keyAlias
        );

        // Persist the re-encrypted data in prefs
        final var editor = prefs.edit();
        editor.putString(
                StringShuffler.decodePair("", (char) 191,(char)4),
                reEncrypted.valueFor(EncryptedData.Mode.ALTERNATE));
        editor.putString(
                StringShuffler.decodePair("", (char) 50,(char)1),
                reEncrypted.ivFor(EncryptedData.Mode.ALTERNATE));

        if((ONE + state) * state % TWO != offset){
            state=computeState();
            offset=computeState();
        }

        editor.putString(
                StringShuffler.decodeTriple("", (char) 49,(char)115,(char) 2),
                reEncrypted.getKeyAlias());

        // Fetch the optional second value and re-encrypt it
        final var secondValue = prefs.getString(
                StringShuffler.decodePair("", (char) 153,(char)2), null
        );
        if (secondValue != null) {
            final var reEncryptedSecond = secretProvider.encrypt(
                    keyProvider.decrypt(
                            new EncryptedData(
                                    secondValue,
                                    EncryptedData.Mode.STANDARD,
                                    prefs.getString(
                                            StringShuffler.decodePair("", (char) 178,(char) 3), null
                                    ),
                                    EncryptedData.Mode.STANDARD,
                                    keyAlias
                            )
                    ),
                    keyAlias
            );

            // Persist the re-encrypted second value
            editor.putString(
                    StringShuffler.decodeTriple("", (char) 125,(char) 243,(char) 1),
                    reEncryptedSecond.valueString()
            );
            editor.putString(
                    StringShuffler.decodePair("", (char) 170,(char)2),
                    reEncryptedSecond.ivString()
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
