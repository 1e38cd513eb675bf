package app.secure;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Encrypts what the SDK keeps in its preferences, under a key named by an alias: over the
 * platform key store (KeyStoreDataStorage) or with a key derived on the device (SecureChannelImpl).
 */
public abstract class CryptoProvider {

    public abstract boolean isKeyStoreEnabled();

    /** Replaces the key that follows the given alias with a new one and returns its alias. */
    public abstract String generateKeyAlias(String keyAlias);

    public abstract void deleteAllKeys();

    public abstract EncryptedData encrypt(byte[] data, String keyAlias);

    public abstract byte[] decrypt(EncryptedData encryptedData);

    /** Encrypts the blocks as one value, each block after its length. */
    public EncryptedData wrapState(byte[][] blocks, String keyAlias) {
        int size = 0;
        for (byte[] block : blocks) {
            size += Integer.BYTES + block.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(size);
        for (byte[] block : blocks) {
            buffer.putInt(block.length).put(block);
        }
        return encrypt(buffer.array(), keyAlias);
    }

    /** Reverses {@link #wrapState}. */
    public byte[][] unwrapState(EncryptedData encryptedData) {
        ByteBuffer buffer = ByteBuffer.wrap(decrypt(encryptedData));
        List<byte[]> blocks = new ArrayList<>();
        while (buffer.hasRemaining()) {
            byte[] block = new byte[buffer.getInt()];
            buffer.get(block);
            blocks.add(block);
        }
        return blocks.toArray(new byte[0][]);
    }
}
