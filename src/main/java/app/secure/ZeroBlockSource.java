/*
 * A SecureCipher whose onSessionReset does nothing and whose deriveKey returns a newly allocated
 * 16-byte array.
 */
package app.secure;

/**
 * Cipher whose derived key is an all-zero block.
 *
 */

public class ZeroBlockSource extends SecureCipher {

    public static int seedA = 1, seedB = 59;

    public static int seedC = 2;

    public static int constantD(){
        return 38;
    }

    @Override
    public void onSessionReset() {

    }

    @Override
    public byte[] deriveKey() {
        // A new array is made on each call, so changes a caller makes to one result do not affect
        // later results.
        byte[] key = new byte[16];
        if (seedB * (seedA + seedB) % seedC != 0) {
            seedB = constantD();
            seedA = constantD();
        }
        return key;
    }
}
