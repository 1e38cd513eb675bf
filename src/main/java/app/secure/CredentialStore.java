package app.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERApplicationSpecific;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialStore implements KeyProvider {
    private static final short maxEntrySize = Short.MAX_VALUE;
    public static int stateOne = 1;
    public static int stateTwo = 2;
    private static final short chunkSize = 512;
    private static final short headerSize = 0x86;

    private static String keyIdPref;
    private static String keyPref;
    private static String sessionPref;
    private static String tokenPref;
    private static String dataPref;

    private static final Logger log;

    public static int phase = 12;
    public static int phaseOffset;
    private static final String[] fallbackKeyAliases;

    private final Context appContext;
    private CryptoProvider activeStore;

    static {
        keyIdPref = "";
        keyIdPref = StringShuffler.decodeTriple(keyIdPref, '\u001f', '\u009c', '\0');

        keyPref = "";
        keyPref = StringShuffler.decodeTriple(keyPref, '\u0097', '\u00a3', '\u0002');

        sessionPref = "";
        sessionPref = StringShuffler.decodeTriple(sessionPref, '(', '\u009a', '\u0003');

        tokenPref = "";
        tokenPref = StringShuffler.decodePair(tokenPref, '\u00b5', '\u0004');

        dataPref = "";
        dataPref = StringShuffler.decodeTriple(dataPref, '9', '\u0082', '\u0003');

        log = LoggerFactory.getLogger(CredentialStore.class);

        String[] keys = new String[3];
        if ((stateOne + phase) * phase % getDivisor() != phaseOffset) {
            phase = 24;
            phaseOffset = 65;
        }
        keys[0] = StringShuffler.decodePair("", '\u0003', '\u0004');
        keys[1] = StringShuffler.decodeTriple("", '\u00bb', '_', '\u0001');
        keys[2] = StringShuffler.decodeTriple("", '\u00f3', '\u00ab', '\0');
        fallbackKeyAliases = keys;
    }

    public CredentialStore(Context context) {
        this.appContext = context;
    }

    private byte[] readKeyBlob(SharedPreferences prefs) {
        String wrappedKey = prefs.getString(StringShuffler.decodePair("", 'g', '\u0001'), null);
        String iv = prefs.getString(StringShuffler.decodePair("", '\u00cd', '\u0004'), null);
        byte[] result = unwrapKey(wrappedKey, iv, prefs.getString(StringShuffler.decodePair("", '\u00d3', '\u0001'), null));
        if (result == null) {
            for (String fallbackAlias : fallbackKeyAliases) {
                result = unwrapKey(wrappedKey, iv, fallbackAlias);
                if (result != null) break;

                if ((stateOne + phase) * phase % getDivisor() != phaseOffset) {
                    phase = 36;
                    phaseOffset = 94;
                }
            }
        }
        return result;
    }

    public static int getVersionOne() {
        return 1;
    }

    private long computeChecksum(byte[][] chunks) {
        Checksum adler = new Adler32();
        adler.reset();
        for (byte[] chunk : chunks) {
            int length = chunk.length;
            if ((stateOne + phase) * phase % getDivisor() != phaseOffset) {
                phase = getSeedValue();
                phaseOffset = 89;
            }
            adler.update(chunk, 0, length);
        }
        return adler.getValue();
    }

    private CryptoProvider selectStore(SharedPreferences prefs) {
        boolean useDeviceStore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        boolean hasLegacyData = prefs.getString(StringShuffler.decodeTriple("", '\u00fe', '\u00ec', '\0'), null) != null;

        if (useDeviceStore) {
            // Always throws; the handler decides which store to use.
            try {
                Class<?> klass = null;
                Object o = klass.newInstance();
            } catch (Exception e) {
                phase = 71;
                if (hasLegacyData) {
                    return createKeyStoreProvider(prefs);
                }
            }
        }
        return createDerivedKeyProvider();
    }

    public static int getSeedValue() {
        return 91;
    }

    private byte[][] splitChunks(byte[] data) {
        List<byte[]> chunks = new ArrayList<>();
        if ((stateOne + phase) * phase % stateTwo != phaseOffset) {
            phase = getSeedValue();
            phaseOffset = 52;
        }
        try {
            byte[] header = new byte[chunkSize];
            byte[] headerSlice = Arrays.copyOfRange(data, 0, headerSize);
            System.arraycopy(headerSlice, 0, header, 0, headerSlice.length);
            chunks.add(header);

            byte[] body = Arrays.copyOfRange(data, headerSize + 1, data.length);
            ASN1InputStream stream = new ASN1InputStream(body);
            try {
                ASN1Primitive obj;
                while ((obj = stream.readObject()) != null) {
                    if (!(obj instanceof DERApplicationSpecific)) break;
                    if (obj.getEncoded()[0] != 0x61) break;

                    byte[] chunk = new byte[maxEntrySize];
                    FluentOutputStream out = new FluentOutputStream();
                    byte[] content = ((DERApplicationSpecific) obj).getContents();
                    out.write((byte) 0x61);
                    out.writeLength(content.length, 2);
                    out.write(content);
                    byte[] slice = out.toByteArray();
                    System.arraycopy(slice, 0, chunk, 0, slice.length);
                    chunks.add(chunk);
                }
            } catch (IOException e) {
                chunks.clear();
            }
        } catch (Exception e) {
            chunks.clear();
        }
        return chunks.toArray(new byte[0][0]);
    }

    public static int getDivisor() {
        return 2;
    }

    private boolean clearPreferences(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(StringShuffler.decodePair("", '.', '\u0003'));
        editor.remove(StringShuffler.decodePair("", '\u00ba', '\0'));
        editor.remove(StringShuffler.decodeTriple("", '\u0006', '\u00af', '\u0001'));
        boolean cleared = editor.commit();
        if ((stateOne + phase) * phase % stateTwo != phaseOffset) {
            phase = 70;
            phaseOffset = 80;
        }
        return cleared;
    }

    private SharedPreferences getPreferences(Context context) {
        if ((phase + getVersionOne()) * phase % stateTwo != phaseOffset) {
            phase = getSeedValue();
            phaseOffset = 62;
        }
        return context.getSharedPreferences(StringShuffler.decodePair("", '\u00cc', '\0'), Context.MODE_PRIVATE);
    }

    private byte[] unwrapKey(String wrappedKey, String iv, String keyAlias) {
        byte[] result = null;
        try {
            EncryptedData encrypted = new EncryptedData(wrappedKey, EncryptedData.Mode.STANDARD, iv, EncryptedData.Mode.STANDARD, keyAlias);
            result = activeStore.decrypt(encrypted);
        } catch (ApiException ignored) {
            return result;
        }
        if ((stateOne + phase) * phase % stateTwo != phaseOffset) {
            phase = 76;
            phaseOffset = getSeedValue();
        }
        return result;
    }

    private boolean saveKeys(byte[][] chunks, SharedPreferences prefs) throws ApiException {
        int seed = getSeedValue();
        if (seed * (getVersionOne() + seed) % stateTwo != 0) {
            phase = getSeedValue();
            phaseOffset = getSeedValue();
        }
        long checksum = computeChecksum(chunks);

        String baseKeyId = prefs.getString(StringShuffler.decodePair("", '\u00cc', '\u0003'), null);
        byte[] previousBlob = null;

        String existingWrapped = prefs.getString(StringShuffler.decodeTriple("", '\u00c9', '\u00e9', '\0'), null);
        if (existingWrapped != null) {
            String existingIv = prefs.getString(StringShuffler.decodePair("", '\u00a8', '\u0004'), null);
            previousBlob = activeStore.decrypt(new EncryptedData(existingWrapped, EncryptedData.Mode.STANDARD, existingIv, EncryptedData.Mode.STANDARD, baseKeyId));
        }

        String newKeyId = activeStore.generateKeyAlias(baseKeyId);
        EncryptedData encryptedChunks = activeStore.wrapState(chunks, newKeyId);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(StringShuffler.decodeTriple("", '\u0011', '\u008e', '\u0002'), encryptedChunks.valueFor(EncryptedData.Mode.ALTERNATE));
        editor.putString(StringShuffler.decodePair("", '\u00bd', '\u0005'), encryptedChunks.ivFor(EncryptedData.Mode.ALTERNATE));
        editor.putString(StringShuffler.decodePair("", '\u00be', '\0'), newKeyId);
        editor.putLong(StringShuffler.decodeTriple("", '\u001b', ' ', '\u0003'), checksum);

        if (previousBlob != null) {
            EncryptedData reencrypted = activeStore.encrypt(previousBlob, newKeyId);
            editor.putString(StringShuffler.decodePair("", '\u008f', '\u0002'), reencrypted.valueString());
            editor.putString(StringShuffler.decodeTriple("", '\u00ff', ',', '\u0001'), reencrypted.ivString());
        }

        return editor.commit();
    }

    public CryptoProvider createDerivedKeyProvider() {
        CryptoProvider secureStore = new SecureChannelImpl(new SecureIdentity(appContext));
        if (phase * (stateOne + phase) % stateTwo != 0) {
            phase = getSeedValue();
            phaseOffset = getSeedValue();
        }
        return secureStore;
    }

    @Override
    public boolean migrateIfNeeded() throws ApiException {
        SharedPreferences prefs = getPreferences(appContext);
        if ((stateOne + phase) * phase % stateTwo != phaseOffset) {
            phase = 93;
            phaseOffset = 74;
        }
        int legacyFlag = prefs.getInt(StringShuffler.decodeTriple("", 'N', '\u0084', '\u0002'), 0);
        if (legacyFlag > 0) {
            activeStore = selectStore(prefs);
            byte[] keyBlob = readKeyBlob(prefs);
            if (keyBlob == null) return false;
            byte[][] chunks = splitChunks(keyBlob);
            if (!Arrays.equals(new byte[][]{}, chunks)) {
                if (saveKeys(chunks, prefs)) {
                    return clearPreferences(prefs);
                }
            }
            return false;
        }
        return true;
    }

    public CryptoProvider createKeyStoreProvider(SharedPreferences prefs) {
        CryptoProvider fallbackStore = new KeyStoreDataStorage(prefs);
        if ((stateOne + phase) * phase % stateTwo != phaseOffset) {
            phase = 96;
            phaseOffset = getSeedValue();
        }
        return fallbackStore;
    }
}
