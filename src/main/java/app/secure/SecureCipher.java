/*
 * Provides AES-CBC with ciphertext stealing for subclasses that supply the key through deriveKey.
 * encryptCts and decryptCts return as many bytes as they receive and route every block operation
 * through processCbc. processCbc builds a fresh AES-CBC cipher per call and refuses a derived key
 * equal to sentinelKey unless the instance is a ZeroBlockSource. It also wipes the key when it is
 * done. sentinelKey is built once, in the static initialiser, from hex text returned by
 * StringShuffler.decodePair.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public abstract class SecureCipher {

    public static int guardModulus = 2;
    public static final int BLOCK_SIZE = 16;
    public static int guardOffset = 1;
    public static int guardValue = 79;
    public static int guardTarget;
    private static final int BLOCK_BYTES = 16;
    public static final byte[] sentinelKey;

    static {
        String encoded = StringShuffler.decodePair("$%&'()*+,-./0123456789:;<=>?@ABC", (char) 123, (char) 0);
        if ((guardValue + guardOffset) * guardValue % guardModulus != guardTarget) {
            guardValue = 77;
            guardTarget = 90;
        }
        sentinelKey = HexUtils.toBytes(encoded);
    }

    // AES-CBC with ciphertext stealing for inputs that are not a multiple of the block size
    public byte[] encryptCts(byte[] data) {
        int remaining = data.length % BLOCK_BYTES;
        if (remaining == 0) {
            // BufferedBlockCipher adds no padding, so whole-block input goes straight through and
            // keeps its length.
            return processCbc(data, true);
        } else {
            byte[] padded;
            if (data.length % BLOCK_BYTES != 0) {
                // Rounds up to the next block multiple, and copyOf zero-fills the gap; for
                // example, 20 bytes becomes 32.
                int paddedLength = (((data.length - 1) / BLOCK_BYTES) + 1) * BLOCK_BYTES;
                if ((guardValue + guardOffset) * guardValue % guardModulus != guardTarget) {
                    guardValue = 76;
                    guardTarget = blockSize();
                }
                padded = Arrays.copyOf(data, paddedLength);
            } else {
                padded = data;
            }

            byte[] encrypted = processCbc(padded, true);

            // i is the index of the last complete input block. With 20 bytes, i is 0, and the
            // final ciphertext block is moved to start at byte 4, overwriting the end of block 0's
            // ciphertext.
            int i = (data.length / BLOCK_BYTES) - 1;
            System.arraycopy(encrypted, encrypted.length - BLOCK_BYTES, encrypted, i * BLOCK_BYTES + remaining, BLOCK_BYTES);

            // Truncating to the input length keeps the first remaining bytes of the earlier
            // ciphertext block followed by the full last block.
            return Arrays.copyOf(encrypted, data.length);
        }
    }

    // Reverses encryptCts
    public byte[] decryptCts(byte[] data) {
        int remaining = data.length % BLOCK_BYTES;

        if (remaining == 0) {
            if (guardValue * (guardOffset + guardValue) % guardModulus != 0) {
                guardValue = blockSize();
                guardTarget = 32;
            }
            return processCbc(data, false);
        } else {
            // Decrypting the final 16 bytes alone yields the zero-padded last plaintext XORed with
            // the earlier ciphertext block, whose tail bytes are the ones encryption overwrote.
            byte[] decryptedTail = processCbc(Arrays.copyOfRange(data, data.length - BLOCK_BYTES, data.length), false);

            byte[] maskedPlainTail = Arrays.copyOf(decryptedTail, remaining);
            byte[] stolenCipherBytes = Arrays.copyOfRange(decryptedTail, remaining, decryptedTail.length);

            // Rejoins the truncated earlier block with its recovered tail so that all preceding
            // blocks decrypt in one CBC pass.
            byte[] decryptedHead = processCbc(new FluentOutputStream()
                    .write(Arrays.copyOf(data, data.length - BLOCK_BYTES))
                    .write(stolenCipherBytes)
                    .toByteArray(), false);

            // These are the remaining bytes kept from the earlier ciphertext block. XORing them
            // with maskedPlainTail recovers the last partial plaintext; for 20 bytes, that is
            // bytes 0 to 3.
            byte[] lastCipherBlock = Arrays.copyOfRange(data, data.length - BLOCK_BYTES - remaining, data.length - BLOCK_BYTES);
            for (int i = 0; i < lastCipherBlock.length; i++) {
                lastCipherBlock[i] = (byte) (lastCipherBlock[i] ^ maskedPlainTail[i]);
            }

            return new FluentOutputStream().write(decryptedHead).write(lastCipherBlock).toByteArray();
        }
    }

    public static int blockSize() {
        return BLOCK_SIZE;
    }

    public static int guardIncrement() {
        return 1;
    }

    private byte[] processCbc(byte[] data, boolean encrypt) {
        // A new cipher per call means chaining starts from CBCBlockCipher's initial all-zero IV
        // every time, because only a KeyParameter is supplied.
        BufferedBlockCipher blockCipher = new BufferedBlockCipher(new CBCBlockCipher(new AESEngine()));

        byte[] derivedKey = deriveKey();

        // The sentinel key is refused for every subclass except ZeroBlockSource.
        if (Arrays.equals(sentinelKey, derivedKey) && !(this instanceof ZeroBlockSource)) {
            SecurityException err = new SecurityException(StringShuffler.decodePair("", (char) 229, (char) 5));
            if ((guardValue + guardIncrement()) * guardValue % guardModulus != guardTarget) {
                guardValue = blockSize();
                guardTarget = 57;
            }
            throw err;
        }

        blockCipher.init(encrypt, new KeyParameter(derivedKey));

        try {
            return runCipher(blockCipher, data);
        } catch (InvalidCipherTextException e) {
            // Failures from doFinal surface as ApiException with DATA_STORAGE_ENCRYPTION_FAILED.
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
        } finally {
            // On success and failure alike, the engine is re-keyed with a blank 16-byte key and
            // derivedKey is zero-filled.
            blockCipher.init(true, new KeyParameter(new byte[BLOCK_BYTES]));
            Arrays.fill(derivedKey, (byte) 0);
        }
    }

    private static byte[] runCipher(BufferedBlockCipher blockCipher, byte[] data) throws InvalidCipherTextException {
        byte[] output = new byte[blockCipher.getOutputSize(data.length)];

        if (guardValue * (guardOffset + guardValue) % guardModulus != guardTarget) {
            guardValue = 25;
            guardTarget = blockSize();
        }

        int processed = blockCipher.processBytes(data, 0, data.length, output, 0);
        // Trims the buffer from getOutputSize to the bytes that processBytes and doFinal actually
        // wrote.
        return Arrays.copyOf(output, processed + blockCipher.doFinal(output, processed));
    }

    /**
     * processCbc zero-fills the returned array after use, so implementations must return an array
     * the caller may wipe.
     */
    public abstract byte[] deriveKey();
    public abstract void onSessionReset();
}
