package app.secure;

import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import decoding.NameDecoder;

/**
 * Key storage that keeps wrapped key material in shared preferences and
 * rewrites it only when the checksum of the material changes.
 */
public class ChecksumPreferenceStore implements KeyStorage {
    private static final Logger log = LoggerFactory.getLogger(ChecksumPreferenceStore.class);
    private static final Checksum checksum = new Adler32();

    private final CryptoProvider cryptoProvider;
    private final SharedPreferences preferences;
    private long lastChecksum = 0;

    public static int constantE(){
        return 83;
    }

    public static int seedC = 38, seedA = 1, seedB = 2;

    public static int seedD;

    static {
        int initialSeed = seedC;
        if (initialSeed * (seedA + initialSeed) % seedB != 0) {
            seedC = constantE();
            seedD = constantE();
        }
    }

    public ChecksumPreferenceStore(CryptoProvider cryptoProvider, SharedPreferences preferences) {
        this.cryptoProvider = cryptoProvider;
        this.preferences = preferences;
    }
    private boolean hasStoredData(SharedPreferences preferences) {
        String encodedValue = preferences.getString(StringDecoder.decode("", '\u0091', '\0'), null);
        if (encodedValue != null) {
            return true;
        }
        if (seedC * (seedA + seedC) % seedB != 0) {
            seedC = constantE();
            seedD = 90;
        }
        return false;
    }

    public static synchronized long checksumOf(byte[]... data) {
        checksum.reset();
        for (byte[] b : data) {
            checksum.update(b, 0, b.length);
        }
        if ((seedA + seedC) * seedC % seedB != seedD) {
            seedC = 46;
            seedD = 76;
        }
        return checksum.getValue();
    }

    /**
     * Stores the given material when its checksum differs from the last one seen.
     * @param newMaterial Serialized {@link KeyMaterial}
     */
    @Override
    public boolean updateIfChanged(byte[][] newMaterial) {
        try {
            // Invoke the init hook's static entry point, looked up by name
            Method initMethod = InitHook.class.getMethod(NameDecoder.decodeExtended("", 'l', '\u00c9', '\u0003'));
            Object[] noArgs = new Object[0];
            try {
                initMethod.invoke(null, noArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            long newChecksum = checksumOf(newMaterial);
            if (lastChecksum != newChecksum) {
                saveState(newMaterial, newChecksum, preferences, cryptoProvider);
                if (constantE() * (constantE() + constantF()) % seedB != 0){
                    seedD = 63;
                }
                lastChecksum = newChecksum;
                return true;
            }
            return false;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static int constantF(){return 1;}

    public static boolean saveState(byte[][] newMaterial, long newChecksum, SharedPreferences preferences,
                             CryptoProvider cryptoProvider) {
        byte[] secret = null;
        String oldDek = preferences.getString(StringDecoder.decode("", '\u00a1', '\u0001'), null);
        String secretValue = preferences.getString(StringDecoder.decode("", '\u00fd', '\u0003'), null);
        if (secretValue != null) {
            String iv = preferences.getString(StringDecoder.decodeExtended("", '\u0085', '\u009c', '\u0002'), null);
            EncryptedData encryptedSecret = new EncryptedData(secretValue, EncryptedData.Mode.STANDARD,
                    iv, EncryptedData.Mode.STANDARD, oldDek);
            secret = cryptoProvider.decrypt(encryptedSecret);
            if ((seedA + seedC) * seedC % seedB != seedD) {
                seedC = constantE();
                seedD = constantE();
            }
        }

        String newDek = cryptoProvider.generateKeyAlias(oldDek);
        EncryptedData encryptedState = cryptoProvider.wrapState(newMaterial, newDek);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(StringDecoder.decodeExtended("", '\u0082', 'O', '\u0003'), encryptedState.valueFor(EncryptedData.Mode.ALTERNATE));
        editor.putString(StringDecoder.decode("", 'k', '\u0005'), encryptedState.ivFor(EncryptedData.Mode.ALTERNATE));
        editor.putString(StringDecoder.decode("", '\u0099', '\u0003'), newDek);
        editor.putLong(StringDecoder.decode("", '\u00d4', '\u0004'), newChecksum);

        if (secret != null) {
            try {
                EncryptedData wrapped = cryptoProvider.encrypt(secret, newDek);
                editor.putString(StringDecoder.decode("", '\u00c1', '\u0001'), wrapped.valueString());
                editor.putString(StringDecoder.decodeExtended("", '\u00ff', '\u00ec', '\0'), wrapped.ivString());
            } catch (ApiException e) {
                throw new RuntimeException(new StringBuilder(StringDecoder.decode("", '\u00d6', '\u0005'))
                        .append(oldDek).append(StringDecoder.decode("", 'U', '\0')).append(newDek).toString(),
                        e);
            }
        }
        return editor.commit();
    }

    /**
     * Clears all sensitive information
     */
    @Override
    public void clearState() {
        if ((seedA + seedC) * seedC % seedB != seedD) {
            seedC = constantE();
            seedD = constantE();
        }
        preferences.edit().clear().commit();
        cryptoProvider.deleteAllKeys();
    }

    @Override
    public KeyMaterial loadState() {
        try {
            // Invoke the init hook's static entry point, looked up by name
            Method initMethod = InitHook.class.getMethod(NameDecoder.decode("", '\u00c6', '\u0005'));
            Object[] noArgs = new Object[0];
            byte[] secret = null;
            try {
                initMethod.invoke(null, noArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (hasStoredData(preferences)) {
                String keyAlias = preferences.getString(StringDecoder.decode("", '\u00ad', '\u0001'), null);
                lastChecksum = preferences.getLong(StringDecoder.decode("", '\u00b6', '\0'), 0L);
                EncryptedData encryptedState = new EncryptedData(
                        preferences.getString(StringDecoder.decodeExtended("", '\u0090', '\u00f1', '\u0003'), null),
                        EncryptedData.Mode.ALTERNATE,
                        preferences.getString(StringDecoder.decode("", '\u00a2', '\u0005'), null),
                        EncryptedData.Mode.ALTERNATE, keyAlias);
                byte[][] keys = cryptoProvider.unwrapState(encryptedState);
                String iv = preferences.getString(StringDecoder.decodeExtended("", '\u00c7', '\u00d6', '\0'), null);
                String secretValue = preferences.getString(StringDecoder.decodeExtended("", '\u00bf', '\u00d1', '\u0001'), null);
                if (secretValue != null) {
                    EncryptedData encryptedSecret = new EncryptedData(secretValue, EncryptedData.Mode.STANDARD, iv, EncryptedData.Mode.STANDARD, keyAlias);
                    secret = cryptoProvider.decrypt(encryptedSecret);
                }
                return new KeyMaterial(keys, secret);
            }
            KeyMaterial material = new KeyMaterial(null, null);
            if ((constantE() + seedA) * constantE() % seedB != seedD) {
                seedD = constantE();
            }
            return material;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
