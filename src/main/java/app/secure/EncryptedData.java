package app.secure;

import android.util.Base64;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

/**
 * Encrypted bytes, the IV (or nonce) they were encrypted with and the alias of the key used.
 * Preferences keep both byte arrays as Base64 text.
 */
public class EncryptedData {

    /** The Base64 form a stored text has. */
    public enum Mode {
        STANDARD(Base64.DEFAULT),
        ALTERNATE(Base64.NO_WRAP);

        private final int flags;

        Mode(int flags) {
            this.flags = flags;
        }

        private byte[] decode(String text) {
            return text == null ? null : Base64.decode(text, flags);
        }

        private String encode(byte[] bytes) {
            return Base64.encodeToString(bytes, flags);
        }
    }

    private final byte[] encryptedBytes;
    private final byte[] iv;
    private final String keyAlias;

    public EncryptedData(byte[] encryptedBytes, byte[] iv, String keyAlias) {
        this.encryptedBytes = ArrayUtils.copy(encryptedBytes);
        this.iv = ArrayUtils.copy(iv);
        this.keyAlias = keyAlias;
    }

    /** Reads the value and the IV from their stored texts; a missing text gives null bytes. */
    public EncryptedData(String value, Mode valueMode, String iv, Mode ivMode, String keyAlias) {
        this(valueMode.decode(value), ivMode.decode(iv), keyAlias);
    }

    public byte[] getEncryptedBytes() {
        return ArrayUtils.copy(encryptedBytes);
    }

    public byte[] getIv() {
        return ArrayUtils.copy(iv);
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public String valueFor(Mode mode) {
        return mode.encode(encryptedBytes);
    }

    public String ivFor(Mode mode) {
        return mode.encode(iv);
    }

    public String valueString() {
        return valueFor(Mode.STANDARD);
    }

    public String ivString() {
        return ivFor(Mode.STANDARD);
    }
}
