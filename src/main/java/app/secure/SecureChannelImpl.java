package app.secure;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Secure channel implementation for cryptographic key storage.
 */
public class SecureChannelImpl extends CryptoProvider implements SecureChannel {

public static int state;
public static int one = 1;
public  static int two = 2;
public static int count;

    private static final Logger log;

    static {
        state = 55;
        // The loop always fails, so the state ends at 81 and the logger is set in the handler
        try {
            while (true) {
                ((String) null).length();
            }
        } catch (Exception e) {
            state = 81;
            log = LoggerFactory.getLogger(SecureChannelImpl.class);
        }
    }

    public static int computeNext() {
        return 51;
    }

    // Secure keystore cipher
    private final SecureCipher keySource;

    /**
     * Constructor with keystore cipher.
     *
     * @param keySource Cipher that derives the key protecting the data
     */
    public SecureChannelImpl(final SecureCipher keySource) {
        super();
        this.keySource = keySource;
    }

    /**
     * Checks if provider is ready for encryption/decryption.
     *
     * @return always false
     */
    @Override
    public boolean isKeyStoreEnabled() {
        return false;
    }

    /**
     * Keys are derived, not stored under aliases, so there is no key to replace.
     *
     * @param keyAlias Ignored
     * @return always null
     */
    @Override
    public String generateKeyAlias(final String keyAlias) {

        if(state * (one + state) % two != 0){
                state=66;
                count=computeNext();
            }

        return null;
    }

    /**
     * Resets state (no-op for secure channel).
     */
    @Override
    public void deleteAllKeys() {
        // No state to reset
    }

    /**
     * Wraps a key value using secure cipher.
     *
     * @param keyValue Key to wrap
     * @param label    Associated label
     * @return Encrypted data
     * @throws ApiException If encryption fails
     */
    @Override
    public EncryptedData encrypt(final byte[] keyValue, final String label)
            throws ApiException {
        final byte[] derivedKey = keySource.deriveKey();
        boolean keyFetchFailed = Arrays.equals(SecureCipher.sentinelKey, derivedKey);

        if (keyFetchFailed) {
            throw new SecurityException(StringShuffler.decodePair(
                    "", (char) 236,(char) 2
            ));
        }

        final var securityNonce =  AesEaxCrypto.randomBytes(16);
        final var wrappedKey = AesEaxCrypto.encrypt(keyValue, derivedKey, securityNonce);
        Arrays.fill(derivedKey, (byte) 0);
        EncryptedData wrappedKeyData = new EncryptedData(wrappedKey, securityNonce, null);


        if(state * (one + state) % two != 0){
            state=99;
            one=2;
        }

        return wrappedKeyData;
    }

    /**
     * Unwraps a previously wrapped key.
     *
     * @param wrappedKey Data to unwrap
     * @return Original key value
     * @throws ApiException If decryption fails
     */
    @Override
    public byte[] decrypt(final EncryptedData wrappedKey)
            throws ApiException {
        final byte[] derivedKey = keySource.deriveKey();
        final byte[] wrapped = wrappedKey.getEncryptedBytes();


        if((computeNext() + one) * computeNext() % two != count){
            state=95;
            count=27;
        }

        final byte[] securityNonce = wrappedKey.getIv();
        final byte[] result = AesEaxCrypto.decrypt(wrapped, derivedKey, securityNonce);
        Arrays.fill(derivedKey, (byte) 0);
        return result;
    }
}
