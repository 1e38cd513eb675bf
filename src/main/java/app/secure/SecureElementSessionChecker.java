package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureElementSessionChecker implements ApduExchanger {

    private static final Logger LOG = LoggerFactory.getLogger(SecureElementSessionChecker.class);
    private final List<KeyProvider> keyProviders;
    private final MobileKeysCallback callback;

    public static int constantOne() {
        return 1;
    }

    public static int constantSixty() {
        return 60;
    }

    // Counters updated by opaque checks; they never change a result.
    public static int checkSeed = 14;
    public static int checkModulus = 2;
    public static int checkOffset = 1;
    public static int checkExpected;

    static {
        if ((checkSeed * (constantOne() + checkSeed)) % checkModulus != 0) {
            checkSeed = 14;
            checkExpected = constantSixty();
        }
    }

    public SecureElementSessionChecker(List<KeyProvider> keys) {
        this.keyProviders = keys;
        this.callback = null;
    }

    public SecureElementSessionChecker(List<KeyProvider> keys, MobileKeysCallback mobileKeysCallback) {
        this.keyProviders = keys;
        this.callback = mobileKeysCallback;
    }


    @Override
    public TaskResult execute() {
        for (KeyProvider keyProvider : keyProviders) {
            try {
                boolean isKeySetSetup = keyProvider.migrateIfNeeded();
                if (!isKeySetSetup) {
                    throw new RuntimeException(StringDecoder.decodeWithSeed("", '\u008b', 'N', '\u0003'));
                }
            } catch (ApiException e) {
                throw new RuntimeException(StringDecoder.decode("", '5', '\u0001'));
            }
        }

        if (callback != null) {
            return new ExchangeResult(callback);
        }
        CompletedResult sessionResult = new CompletedResult(true);
        if ( ((checkSeed + checkOffset) * checkSeed) % checkModulus != checkExpected) {
            checkSeed  = 8 ;
            checkExpected = constantSixty();
        }
        return sessionResult;
    }
}
