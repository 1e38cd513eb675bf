/*
 * Checks how CryptoProvider implementations seal and open stored data, using SecureChannelImpl
 * over a ZeroBlockSource and the app's shared preferences under Robolectric. Values pass through
 * EncryptedData's string form into preferences and back. Tampered ciphertext, an unreadable
 * migration and a key store that cannot be opened must each fail with
 * DATA_STORAGE_DECRYPTION_FAILED. Ciphertext stealing on ZeroBlockSource must keep the input
 * length. assertDecryptionFails is the shared check that an action throws ApiException with that
 * code.
 */
package app.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptedStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferencesUtil.getSharedPreferences(context);
    /**
     * The same provider both seals and opens, so each test reads back what it wrote with the same
     * key source.
     */
    private final CryptoProvider provider = new SecureChannelImpl(new ZeroBlockSource());

    @Test
    public void keyBlocksAreEncryptedStoredAndReadBack() {
        // The three blocks are a short text, an empty block and 600 zero bytes, so the read-back
        // must keep the block boundaries, including a zero-length block.
        byte[][] blocks = {"first key".getBytes(StandardCharsets.UTF_8), new byte[0], new byte[600]};
        EncryptedData sealed = provider.wrapState(blocks, null);
        // Value and IV are written as strings in ALTERNATE mode and parsed back with the same
        // mode; commit writes synchronously, so the reads below see them.
        prefs.edit().putString("value", sealed.valueFor(EncryptedData.Mode.ALTERNATE))
                .putString("iv", sealed.ivFor(EncryptedData.Mode.ALTERNATE)).commit();

        EncryptedData stored = new EncryptedData(prefs.getString("value", null), EncryptedData.Mode.ALTERNATE,
                prefs.getString("iv", null), EncryptedData.Mode.ALTERNATE, null);
        // ISO-8859-1 maps each byte to exactly one char, so the plaintext would show up as a
        // substring if it had been stored unencrypted.
        assertFalse(new String(stored.getEncryptedBytes(), StandardCharsets.ISO_8859_1).contains("first key"));
        byte[][] read = provider.unwrapState(stored);
        // The count is checked first because the loop below walks the original array.
        assertEquals(3, read.length);
        for (int i = 0; i < blocks.length; i++) {
            assertArrayEquals(blocks[i], read[i]);
        }
    }

    @Test
    public void alteredValueFailsItsTagCheck() {
        EncryptedData sealed = provider.encrypt(new byte[] {1, 2, 3}, null);
        byte[] bytes = sealed.getEncryptedBytes();
        // Flipping the low bit of the first byte is enough for the tag check to reject the value.
        bytes[0] ^= 1;
        assertDecryptionFails(() -> provider.decrypt(new EncryptedData(bytes, sealed.getIv(), null)));
    }

    @Test
    public void migrationOfAnUnreadableOldValueFailsAndKeepsIt() {
        // The preference names are hidden text (empty), so every read sees this one value.
        String old = provider.encrypt(new byte[20], null).valueString();
        prefs.edit().putString("", old).commit();
        assertDecryptionFails(() -> KeyPreferences.saveKeys(provider, provider, prefs));
        // Comparing against the exact string shows that the failed migration neither removed nor
        // rewrote the old value.
        assertEquals(old, prefs.getString("", null));
    }

    @Test
    public void storesWithNothingOldNeedNoMigration() {
        // With nothing stored in the old formats, migrateIfNeeded returns true for both stores.
        assertTrue(new CredentialStore(context).migrateIfNeeded());
        assertTrue(new EncryptedPreferenceStore(context).migrateIfNeeded());
    }

    @Test
    public void keyStoreProviderReportsItsFailureAsApiException() {
        // The key store's type is hidden text too, so the platform store cannot be opened.
        CryptoProvider keyStore = new KeyStoreDataStorage(prefs);
        // The decrypt call must report the key store's failure with the same ApiException code
        // that a bad tag produces.
        assertDecryptionFails(() -> keyStore.decrypt(new EncryptedData(new byte[16], new byte[16], null)));
    }

    @Test
    public void cipherTextStealingKeepsTheLength() {
        ZeroBlockSource cipher = new ZeroBlockSource();
        // 37 is prime, so for any block size above one the last block is partial; ciphertext
        // stealing must handle it without padding, and the nonzero last byte checks that the tail
        // comes back.
        byte[] data = new byte[37];
        data[36] = 9;
        byte[] encrypted = cipher.encryptCts(data);
        assertEquals(37, encrypted.length);
        assertArrayEquals(data, cipher.decryptCts(encrypted));
    }

    private static void assertDecryptionFails(Runnable action) {
        try {
            action.run();
            // Reached only if the action did not throw, which turns a silent success into a
            // failure; an exception other than ApiException propagates and also fails the test.
            fail();
        } catch (ApiException e) {
            assertEquals(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e.getErrorCode());
        }
    }
}
