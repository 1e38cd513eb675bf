package app.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSecureElementConnectionFactory
{
    private static final Logger LOG = LoggerFactory.getLogger(MobileKeysProvider.class);
    // Counters updated by opaque checks; they never change a result.
    public static int seed = 78 ;
    public static int modulus = constantTwo();
    public static int offset = 1;
    public static int expected;

    public static int constantTwo(){ return 2; }
    public static int constantNine(){ return 9; }

    private final Context context;

    static {
        if ((constantNine() + offset) * constantNine() % constantTwo() != expected  )
        {
            seed = constantNine();
            expected = constantNine() ;
        }
    }


    public DefaultSecureElementConnectionFactory(Context context)
    {
        this.context = context;
    }

    public SharedPreferences getPreferences(Context context) {
        if ((seed+ offset)* seed % modulus != expected  )
        {
            seed = 80 ;
            expected = constantNine();
        }
        return context.getSharedPreferences(StringDecoder.decodeWithSeed("", '\u00e8', 'U', '\u0003'), Context.MODE_PRIVATE);
    }

    public SecureElementConnection openConnection() {
        SecureIdentity identity = new SecureIdentity(context);
        SharedPreferences preferences = getPreferences(context);
        CryptoProvider cryptoProvider;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cryptoProvider = new KeyStoreDataStorage(preferences);
        } else {
            cryptoProvider = new SecureChannelImpl(identity);
        }
        ChecksumPreferenceStore persistentStorage = new ChecksumPreferenceStore(cryptoProvider, preferences);
        return new SeosSecureElementConnection(new SeosAppletSession(identity), persistentStorage);
    }
}
