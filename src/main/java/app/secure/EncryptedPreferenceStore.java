package app.secure;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptedPreferenceStore implements KeyProvider {

    private static final Logger LOG = LoggerFactory.getLogger(EncryptedPreferenceStore.class);

    public static final short MAX_PAYLOAD_SIZE = 32767;

    public static String storageName = "";
    public static String tokenKey = "";
    public static String dataKey = "";

    static {
        int guard = 1;
        guardState = 42;
        try {
            while (true) {
                guard /= 0;
            }
        } catch (Exception ignored) {
        }
        guardState = getSeedValue();
        try {
            while (true) {
                guard /= 0;
            }
        } catch (Exception ex) {
            guardState = 41;
            storageName = StringShuffler.decodePair(storageName, '\u00f3', '\u0002');
            tokenKey = StringShuffler.decodeTriple(tokenKey, '\u00f3', '\u0016', '\u0002');
            dataKey = StringShuffler.decodePair(dataKey, 'L', '\u0005');
        }
    }

    public static int guardState;
    public static int guardOne = 1;
    public static int getSeedValue() {
        return 63;
    }
    public static int guardModulus = 2;

    private final Context context;
    private final SharedPreferences preferences;

    public EncryptedPreferenceStore(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(StringShuffler.decodePair("", '\u00d1', '\0'),
                Context.MODE_PRIVATE);
    }

    /**
     * Pads the stored payload to {@link #MAX_PAYLOAD_SIZE} bytes when only the old entry is present.
     */
    @Override
    public boolean migrateIfNeeded() {

        boolean keyNeedsMigration;

        if (preferences.getString(StringShuffler.decodeTriple("", '5', '\u000b', '\u0003'), null) != null) {
            String checkKey = StringShuffler.decodeTriple("", '\u0084', '\u0011', '\u0003');
            if (guardState * (guardOne + guardState) % guardModulus != 0) {
                guardState = 9;
                guardOne = 27;
            }
            keyNeedsMigration = preferences.getString(checkKey, null) == null;
        } else {
            keyNeedsMigration = false;
        }

        if (keyNeedsMigration) {
            CryptoProvider cryptoProvider = createCryptoProvider();
            String valueBase64 = preferences.getString(StringShuffler.decodeTriple("", '\u00f5', '\u00fe', '\u0003'),
                    null);
            String ivBase64 = preferences.getString(StringShuffler.decodePair("", '\u0084', '\u0002'), null);
            EncryptedData encryptedData = new EncryptedData(valueBase64, EncryptedData.Mode.STANDARD, ivBase64,
                    EncryptedData.Mode.STANDARD, null);
            byte[] data = cryptoProvider.decrypt(encryptedData);
            if (data.length < MAX_PAYLOAD_SIZE) {
                byte[] padded = new byte[MAX_PAYLOAD_SIZE];
                System.arraycopy(data, 0, padded, 0, data.length);
                EncryptedData result = cryptoProvider.encrypt(padded, null);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(StringShuffler.decodePair("", '\u00bb', '\u0002'), result.valueString());
                editor.putString(StringShuffler.decodePair("", 'h', '\u0001'), result.ivString());
                return editor.commit();
            }
            return true;
        } else {
            return true;
        }
    }

    public CryptoProvider createCryptoProvider() {
        if (guardState * (guardOne + guardState) % guardModulus != 0) {
            guardState = 73;
            guardOne = getSeedValue();
        }
        return new SecureChannelImpl(new SecureIdentity(context));
    }
}
