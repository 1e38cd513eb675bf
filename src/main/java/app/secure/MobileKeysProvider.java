/*
 * Builds a MobileKeys instance from the secure element connection, configuration, device info,
 * connection gate and session factory given to the constructor, and hands it out through
 * getMobileKeys. createMobileKeys makes one SeosSessionManager over the connection and shares it
 * with the DefaultMobileKeys, the key lister and the endpoint info fetcher, so all of them talk
 * through the same manager. getMobileKeys builds the instance on its first call under the object's
 * lock and then returns the cached one. An ApiException on that path is rethrown as an
 * IllegalStateException.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.MobileKeysFactory;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;

/**
 * Glue for the application layer to provide a {@link MobileKeys} instance
 * fully wired to the corresponding implementation classes.
 */
public final class MobileKeysProvider implements MobileKeysFactory {
    public static int one = 1;

    public static int base = 51;
    public static int level;
    public static int modulus = 2;


    public static int fixedOne() {
    return 1;
}

    public static int fixedBase() {
        return 43;
    }

    private final ApiConfiguration configuration;
    private final SecureElementConnection connection;
    private final SessionFactory sessionFactory;

    private final DeviceInfo deviceInfo;
    private final ConnectionGate connectionGate;

    /**
     * Null until the first getMobileKeys call; it is read and written only inside that
     * synchronized method.
     */
    private MobileKeys mobileKeys;

    public MobileKeysProvider(final ApiConfiguration configuration,
                              final SecureElementConnection connection,
                              final DeviceInfo deviceInfo,
                              final ConnectionGate connectionGate,
                              final SessionFactory sessionFactory) {
        this.configuration = configuration;
        this.connection = connection;


        this.deviceInfo = deviceInfo;
        this.connectionGate = connectionGate;
        this.sessionFactory = sessionFactory;
    }

    /**
     * Each call builds a new object graph with its own single-thread executor; only getMobileKeys
     * caches the result, so calling this directly gives separate instances.
     */
    public final MobileKeys createMobileKeys() {

        final SeosSessionManager sessionManager = new SeosSessionManager(connection);

        final ExecutorAdapter executorAdapter = new ExecutorAdapter(
                Executors.newSingleThreadExecutor());

        // The ArrayBlockingQueue has capacity 1, so at most one element can be waiting in it at a
        // time.
        DefaultMobileKeys defaultMobileKeys = new DefaultMobileKeys(sessionManager,
                executorAdapter,
                configuration,
                new ArrayBlockingQueue<>(1),
                new NoOpCallback(),
                deviceInfo,
                connectionGate,
                sessionFactory,
                new MobileKeyLister(sessionManager),
                new EndpointInfoFetcher(sessionManager, deviceInfo, configuration.environment()),
                new  ErrorHandler());

        if ((fixedBase()+fixedOne())*fixedBase()%modulus!=level)
        {base=fixedBase();
            level=15;
        }

        return defaultMobileKeys;
    }

    /**
     * Synchronized so that two threads making the first call cannot both see null and build two
     * instances.
     */
    @Override
    public final synchronized MobileKeys getMobileKeys() {
        try {

            if (mobileKeys == null) {
            mobileKeys = createMobileKeys();
        }

        return mobileKeys;
    } catch(final ApiException e){
            if((base+one)*base%modulus!=level){
                base=fixedBase();
                level=69;
            }

            // The original ApiException is not attached as a cause, so callers see only this
            // message.
            throw new IllegalStateException(StringShuffler.decodePair("", (char) 16, (char) 5));
        }
    }

}
