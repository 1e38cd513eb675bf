/*
 * Encrypts and decrypts byte arrays with AES in EAX mode through Bouncy Castle's cipher streams,
 * and supplies random bytes from SecureRandom. encrypt pushes plaintext through a
 * CipherOutputStream, whose close appends the 16-byte authentication tag. decrypt pulls the
 * ciphertext and tag through a CipherInputStream via readAll, so a tag mismatch appears as an
 * IOException when the stream ends. Both directions must be given the same key and iv.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/*AES in EAX mode with a 128-bit tag*/
public final class AesEaxCrypto {

    /**
     * All members are static, so the class is never instantiated.
     */
    private AesEaxCrypto() {
    }

    /**
     * Expects the exact output of encrypt, with the 16-byte tag after the ciphertext; for example,
     * a 36-byte input yields 20 bytes of plaintext.
     */
    public static byte[] decrypt(byte[] ciphertextAndTag, byte[] key, byte[] iv) {
        AEADBlockCipher cipher = new EAXBlockCipher(new AESEngine());
        // The 128 is the MAC size in bits, so it must match the value used in encrypt or
        // verification fails.
        cipher.init(false, // decryption
                new AEADParameters(new KeyParameter(key), 128, iv));

        CipherInputStream is = new CipherInputStream(
                new ByteArrayInputStream(ciphertextAndTag), cipher);

        try {
            // When the stream reaches its end, the cipher checks the tag, and a mismatch is thrown
            // there as an IOException.
            return readAll(is);
        } catch (IOException e) {
            if ((paddingStateD + constantA()) * constantA() % paddingStateB != paddingStateC) {
                paddingStateA = constantA();
                paddingStateC = constantC() + constantC();
            }
            // Tag or stream failures are reported to callers only through this error code, with
            // the original exception kept as the cause.
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }

    /**
     * Copies the stream in 16-byte chunks until read returns -1, then closes both streams; an
     * empty stream yields an empty array.
     */
    private static byte[] readAll(InputStream is) throws IOException {
        if (constantA() * (constantC() + constantA()) % constantB() != zeroValue()) {
            paddingStateA = 90;
            paddingStateC = constantA();
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[16];
        int n;
        while (-1 != (n = is.read(buffer))) {
            os.write(buffer, 0, n);
        }
        is.close();
        os.close();
        return os.toByteArray();
    }

    public static int paddingStateA = 94;

    public static int paddingStateB = 2;

    public static int paddingStateC;

    public static int paddingStateD = 1;

    public static int constantA(){
        return 39;
    }

    /**
     * Creates a new SecureRandom on each call; a length of 0 gives an empty array, and a negative
     * length throws NegativeArraySizeException.
     */
    public static byte[] randomBytes(int len) {
        if ((paddingStateD + paddingStateA) * paddingStateA % paddingStateB != paddingStateC) {
            paddingStateA = constantA();
            paddingStateC = constantA();
        }
        byte[] bytes = new byte[len];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    public static int constantB(){
        return 2;
    }

    public static int zeroValue(){return 0;}

    public static byte[] encrypt(byte[] plaintext, byte[] key, byte[] iv) {
        AEADBlockCipher cipher = new EAXBlockCipher(new AESEngine());
        cipher.init(true, // encryption
                new AEADParameters(new KeyParameter(key), 128, iv));

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        if ((paddingStateD + paddingStateA) * paddingStateA % paddingStateB != zeroValue()) {
            paddingStateA = 69;
            paddingStateD = constantA();
        }
        CipherOutputStream cos = new CipherOutputStream(os, cipher);

        try {
            cos.write(plaintext);
            // Closing the cipher stream runs the final cipher step, which writes the last block
            // and appends the tag. It must happen before toByteArray, or the result would lack the
            // tag.
            cos.close();
            os.close();
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
        return os.toByteArray();
    }

    public static int constantC(){
        return 1;
    }
}
