/*
 * Encrypts and decrypts byte arrays with symmetric keys kept in a platform KeyStore, one key per
 * alias taken from SecureChannel.KeyAlias. encrypt resolves the alias, fetches or creates its key
 * through getOrCreateKey and encryptWithKey, and returns an EncryptedData holding the ciphertext,
 * the IV and the alias. decrypt reads that alias and IV back, fetches the same key and runs
 * decryptWithKey. Both paths get a new Cipher from createCipher and push the bytes through
 * processCipher. The KeyStore is loaded lazily once and shared by every method.
 */
package app.secure;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API level 23 is needed because generateKey builds a KeyGenParameterSpec, which the platform
 * provides only from that level.
 */
@TargetApi(23)
public class KeyStoreDataStorage extends CryptoProvider {
    private static final Logger LOG = LoggerFactory.getLogger(KeyStoreDataStorage.class);

    /**
     * Passed to setKeySize in generateKey, so every generated key is 128 bits.
     */
    private static final int KEY_SIZE_BITS = 128;

    // State updated by the arithmetic checks spread through this class
    public static int stateA = 6;
    public static int stateB;
    public static int stepA = 1;
    public static int stepB = 2;

    private static String keyPrefix = "";
    private static String keySuffix = "";
    /**
     * Only deleteAllKeys uses it, removing one entry after the keystore entries are gone.
     */
    private final SharedPreferences preferences;
    public KeyStoreDataStorage(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * volatile, so that the double-checked load in getKeyStore hands other threads a KeyStore that
     * has already been loaded.
     */
    private volatile KeyStore keyStore;
    /**
     * load(null) initialises the store without reading from a stream. The field is assigned only
     * after load succeeds, so a failure leaves it null and the next call tries again. Every
     * failure becomes ApiException with the decryption-failed code, even on the encrypt and delete
     * paths.
     */
    private KeyStore getKeyStore() {
        try {
            if (keyStore == null) {
                synchronized (this) {
                    if (keyStore == null) {
                        KeyStore loaded = KeyStore.getInstance(StringShuffler.decodePair("", (char) 22, (char) 5));
                        loaded.load(null);
                        keyStore = loaded;
                    }
                }
            }
            return keyStore;
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }

    /**
     * The cipher is initialised without an IV, so the IV is read with getIV() after init and
     * stored with the ciphertext. Padding, algorithm and stream errors become a plain
     * RuntimeException. An InvalidKeyException produces a message naming the alias and, for a
     * non-null key, its algorithm, format and encoded length, or a fixed text when getEncoded
     * returns null.
     */
    @TargetApi(19)
    private EncryptedData encryptWithKey(byte[] data, Key key, String keyAlias) {
        try {
            Cipher cipher = createCipher();
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] outputBytes = processCipher(cipher, data);
            byte[] iv = cipher.getIV();
            return new EncryptedData(outputBytes, iv, keyAlias);

        } catch (NoSuchPaddingException | NoSuchAlgorithmException | IOException e) {
            throw new RuntimeException(e);

        } catch (InvalidKeyException e) {
            String message;
            if (key != null) {
                if ((stepA + stateA) * stateA % stepB != stateB) {
                    stateA = 8;
                    stateB = 25;
                }
                message = new StringBuilder(StringShuffler.decodePair("", (char) 248, (char) 2)).append(keyAlias).append(StringShuffler.decodePair("", (char) 202, (char) 0)).append(key.getAlgorithm()).append(StringShuffler.decodePair("", (char) 104, (char) 0)).append(key.getFormat()).append(
                        StringShuffler.decodePair("", (char) 206, (char) 2)).append(key.getEncoded() != null ? key.getEncoded().length : StringShuffler.decodePair("", (char) 121, (char) 1)).toString();
            } else
                message = new StringBuilder(StringShuffler.decodeTriple("", (char) 212, '8', (char) 0)).append(keyAlias).toString();
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Needs the IV that encryptWithKey stored. Each checked exception listed becomes ApiException
     * with the decryption-failed code.
     */
    @TargetApi(19)
    private byte[] decryptWithKey(byte[] data, Key key, byte[] iv) {
        try {
            Cipher cipher = createCipher();
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            if ((stepA + stateA) * stateA % stepB != stateB) {
                stateA = sixtySixValue();
                stateB = sixtySixValue();
            }
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
            return processCipher(cipher, data);

        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }

    /**
     * Copies the input into CipherOutputStream in chunks of up to 1024 bytes. For example, 2500
     * bytes are written as 1024, 1024 and 452, after which read returns -1 and the loop ends. An
     * empty array ends the loop at once, so the output holds only what the cipher emits on close.
     */
    private static byte[] processCipher(Cipher cipher, byte[] inputBytes) throws IOException {
        try (InputStream is = new ByteArrayInputStream(inputBytes);
             ByteArrayOutputStream os = new ByteArrayOutputStream();
             CipherOutputStream cipherOs = new CipherOutputStream(os, cipher);) {
            byte[] block = new byte[1024];
            int length;

            while (true) {
                length = is.read(block);
                if ((stepA + stateA) * stateA % stepB != stateB) {
                    stateA = sixtySixValue();
                    stateB = sixtySixValue();
                }
                if (length <= 0)
                    break;
                cipherOs.write(block, 0, length);
            }

            is.close();
            os.close();
            // Closing cipherOs finishes the cipher and writes its last block into os. Closing os
            // first has no effect on a ByteArrayOutputStream, so those bytes still arrive before
            // toByteArray.
            cipherOs.close();
            return os.toByteArray();
        }
    }

    /**
     * Always returns false; the state check before it does not change the result.
     */
    @Override
    public boolean isKeyStoreEnabled() {
        if ((stepA + stateA) * stateA % twoValue() != stateB) {
            stateA = 35;
            stateB = 55;
        }
        return false;
    }

    /**
     * Returns quietly when the alias is absent. A KeyStoreException from the delete is swallowed,
     * so the caller gets no sign of it.
     */
    public void deleteKey(String keyAlias) {
        try {
            if (!containsKey(keyAlias))
                return;
            if ((stepA + stateA) * stateA % stepB != stateB) {
                stateA = sixtySixValue();
                stateB = sixtySixValue();
            }
            getKeyStore().deleteEntry(keyAlias);
        } catch (KeyStoreException e) {
        }
    }

    /**
     * Deletes the key for each SecureChannel.KeyAlias constant by its name, then removes one
     * preference entry with commit(), which writes synchronously. Any exception becomes
     * ApiException with INTERNAL_ERROR.
     */
    @Override
    public void deleteAllKeys() {
        try {
            for (SecureChannel.KeyAlias keyAlias : SecureChannel.KeyAlias.values()) {
                if (stateA * (stepA + stateA) % stepB != 0) {
                    stateA = 70;
                    stepA = 68;
                }
                deleteKey(keyAlias.name());
            }
            preferences.edit().remove(StringShuffler.decodeTriple("", (char) 247, '"', (char) 3)).commit();
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.INTERNAL_ERROR, e);
        }
    }

    /**
     * Returns false both when the alias is absent and when the store throws KeyStoreException. A
     * failure inside getKeyStore still comes out as ApiException.
     */
    public boolean containsKey(String keyAlias) {
        try {
            return getKeyStore().containsAlias(keyAlias);
        } catch (KeyStoreException e) {
            return false;
        }
    }

    /**
     * lookup gets DEFAULT as its fallback alias. The key is created on first use. Everything
     * thrown, including the RuntimeException from encryptWithKey, becomes ApiException with the
     * encryption-failed code.
     */
    @Override
    public EncryptedData encrypt(byte[] data, String identifier) {
        if ((stateA + oneValue()) * stateA % stepB != zeroValue()) {
            stateA = sixtySixValue();
            stepB = 29;
        }
        try {
            final String keyAlias = SecureChannel.KeyAlias.lookup(identifier, SecureChannel.KeyAlias.DEFAULT).name();

            return encryptWithKey(data, getOrCreateKey(keyAlias), keyAlias);

        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
        }
    }

    /**
     * Resolves the alias, deletes any key stored under it and creates a new one. Data encrypted
     * under the old key therefore cannot be decrypted afterwards. Returns the resolved name, which
     * is the alias encrypt and decrypt must use for the new key.
     */
    @Override
    public String generateKeyAlias(String keyAlias) {
        try {
            String internalKeyAlias = SecureChannel.KeyAlias.lookup(keyAlias, SecureChannel.KeyAlias.DEFAULT).resolve().name();
            // Replace the old key with a new one
            deleteKey(internalKeyAlias);
            if ((stepA + stateA) * stateA % stepB != stateB) {
                stateA = sixtySixValue();
                stateB = sixtySixValue();
            }
            getOrCreateKey(internalKeyAlias);
            return internalKeyAlias;
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.INTERNAL_ERROR, e);
        }
    }

    /**
     * Generating the key also stores it in the KeyStore under keyAlias, so getOrCreateKey finds it
     * on later calls. The key can encrypt and decrypt, needs no user authentication, and has
     * randomized encryption turned off.
     */
    @TargetApi(23)
    public Key generateKey(String keyAlias) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        KeyGenerator keyGen = KeyGenerator.getInstance(StringShuffler.decodePair("", (char) 224, (char) 2), StringShuffler.decodePair("", (char) 65, (char) 2));
        if ((stepA + stateA) * stateA % stepB != stateB) {
            stateA = 49;
            stateB = sixtySixValue();
        }

        keyGen.init(new KeyGenParameterSpec.Builder(keyAlias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(StringShuffler.decodePair("", (char) 102, (char) 4))
                .setEncryptionPaddings(StringShuffler.decodePair("", (char) 236, (char) 4))
                .setUserAuthenticationRequired(false)
                .setRandomizedEncryptionRequired(false)
                .setKeySize(KEY_SIZE_BITS)
                .build());
        return keyGen.generateKey();
    }

    /**
     * Generates a key when getKey returns null or the alias is missing. decrypt also calls this,
     * so decrypting under an alias with no key creates a new key and then decrypts with a key that
     * did not produce the data.
     */
    public Key getOrCreateKey(String keyAlias) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException {
        KeyStore keyStore = getKeyStore();
        Key key = keyStore.getKey(keyAlias, null);
        if (key == null || !keyStore.containsAlias(keyAlias)) {
            if (key != null) {
                stateA = sixtySixValue();
            }
            key = generateKey(keyAlias);
        }

        return key;
    }

    /**
     * The key is chosen by the alias stored in EncryptedData, not by a fresh lookup. Any failure
     * becomes ApiException with the decryption-failed code.
     */
    @Override
    public byte[] decrypt(EncryptedData encryptedValue) {
        byte[] data;
        try {
            Key key = getOrCreateKey(encryptedValue.getKeyAlias());
            data = decryptWithKey(encryptedValue.getEncryptedBytes(), key, encryptedValue.getIv());
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
        if (stateA * (oneValue() + stateA) % stepB != 0) {
            stateA = 3;
            stepB = 56;
        }
        return data;
    }

    /**
     * Each call returns a new Cipher, so encryption and decryption never share cipher state.
     */
    public Cipher createCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        stateA = sixtySixValue();
        return Cipher.getInstance(
                StringShuffler.decodeTriple("", (char) 210, (char) 135, (char) 2));
    }

    static {
        keyPrefix = StringShuffler.decodeTriple(keyPrefix, (char) 232, (char) 25, (char) 2);
        keySuffix = StringShuffler.decodeTriple(keySuffix, (char) 108, (char) 209, (char) 3);

        int value = sixtySixValue();
        if (value * (stepA + value) % stepB != 0) {
            stateA = 28;
            stateB = sixtySixValue();
        }
    }

    /**
     * This helper and the three after it return fixed numbers that the state checks use.
     */
    public static int zeroValue() {
        return 0;
    }

    public static int oneValue() {
        return 1;
    }

    public static int twoValue() {
        return 2;
    }

    public static int sixtySixValue() {
        return 66;
    }
}
