package app.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsTracker implements StorageListener
{
    private static String encodedKeyOne = "";
    private static String encodedKeyTwo = "";
    private static String encodedKeyThree = "";
    private static String encodedKeyFour = "";
    private static String encodedKeyFive = "";
    private static String encodedKeySix = "";
    private static String encodedKeySeven = "";
    private static String encodedKeyEight = "";
    private static String encodedKeyNine = "";
    private static String encodedKeyTen = "";
    private static String encodedKeyEleven = "";
    private static final Logger LOG;
    public static String encodedKeyPublic = "";
    static {
        encodedKeyOne = StringDecoder.decodeWithSeed(encodedKeyOne, '\u0017', '\u00cd', '\u0003');
        encodedKeyTwo = StringDecoder.decode(encodedKeyTwo, '>', '\u0005');
        encodedKeyThree = StringDecoder.decode(encodedKeyThree, 'D', '\u0003');
        encodedKeyFour = StringDecoder.decode(encodedKeyFour, '7', '\u0005');
        encodedKeyFive = StringDecoder.decodeWithSeed(encodedKeyFive, '\u00ae', '\u00c6', '\u0002');
        encodedKeySix = StringDecoder.decodeWithSeed(encodedKeySix, '\u00b9', ';', '\u0001');
        encodedKeySeven = StringDecoder.decodeWithSeed(encodedKeySeven, '\u00c9', 'A', '\0');
        encodedKeyEight = StringDecoder.decodeWithSeed(encodedKeyEight, '\u00cc', '\u000b', '\0');
        encodedKeyNine = StringDecoder.decode(encodedKeyNine, '\u00a2', '\u0004');
        encodedKeyTen = StringDecoder.decode(encodedKeyTen, 'N', '\u0002');
        encodedKeyEleven = StringDecoder.decode(encodedKeyEleven, '\u00cd', '\u0001');
        encodedKeyPublic = StringDecoder.decode(encodedKeyPublic, '\u0012', '\u0003');
        LOG = LoggerFactory.getLogger(AnalyticsTracker.class);
    }


    private final MixpanelAPI mixpanel;
    private final boolean debuggable;
    private final String projectToken;
    private final DeviceInfo deviceInfo;
    private final ConnectionGate connectionGate;
    private final StartupStateStore startupState;
    private final EventThrottleManager eventThrottle;

    public AnalyticsTracker(Context context, DeviceInfo deviceInfo, ConnectionGate connectionGate, String projectToken)
    {
        this.deviceInfo = deviceInfo;
        this.projectToken = projectToken;
        this.connectionGate = connectionGate;

        eventThrottle = new EventThrottleManager(context, projectToken);
        mixpanel = createMixpanel(context);
        startupState = new StartupStateStore(buildVersionString(deviceInfo), PreferencesUtil.getSharedPreferences(context));
        debuggable = isDebuggable(context);
        onClear();
    }

    private boolean isDebuggable(Context context)
    {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private void putPersonIdentity(String userIdentity, Map<String, Object> superProperties)
    {
        if (userIdentity != null) {

            mixpanel.getPeople().set(StringDecoder.decodeWithSeed("", '\u0088', '\u0018', '\u0001'), userIdentity);
            superProperties.put(StringDecoder.decode("", '\u00a6', '\u0002'), userIdentity);
        }
        mixpanel.getPeople().set(StringDecoder.decode("", '\u00c6', '\u0005'), "");
        superProperties.put(StringDecoder.decode("", '\u00c9', '\u0002'), "");
    }

    private static boolean isInternalBuild()
    {
        return false;
    }

    private String buildVersionString(DeviceInfo deviceInfo)
    {
        return deviceInfo.getMajorVersion() + "" + deviceInfo.getMinorVersion() + "" + deviceInfo.getPatchVersion() + "" + deviceInfo.getPlatform();
    }

    private MixpanelAPI createMixpanel(Context context)
    {
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, StringDecoder.decode("", 'L', '\u0001'), false);
        String installId = getOrCreateInstallId(context);
        mixpanel.getPeople().identify(installId);
        mixpanel.identify(installId);
        return mixpanel;
    }

    private String getOrCreateInstallId(Context context)
    {
        SharedPreferences secureIdentity = context.getSharedPreferences(StringDecoder.decode("", '\u00b4', '\u0003'), Context.MODE_PRIVATE);

        String installId = secureIdentity.getString(StringDecoder.decode("", '\u0003', '\u0002'), null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            secureIdentity.edit().putString(StringDecoder.decode("", '\u00da', '\u0003'), installId).commit();
        }
        return installId;
    }

    @Override
    public void onEvent(EventInfo eventInfo)
    {
        if (eventThrottle.isEventEnabled(eventInfo)) {
            Map<String, ? extends Number> metrics = eventInfo.getMetrics();
            if (!metrics.isEmpty()) {
                mixpanel.getPeople().increment(metrics);
            }

            Map<String, Object> details = eventInfo.getDetails();

            details.put(StringDecoder.decode("", '\u008b', '\u0005'), TimeUnit.MILLISECONDS.toHours(deviceInfo.getElapsedMillis()));
            details.put(StringDecoder.decodeWithSeed("", 'H', '\u0013', '\u0001'), connectionGate.isReady());

            mixpanel.trackMap(eventInfo.getEventType().getEventName(), details);
        }
    }

    @Override
    public void onStatus(String userIdentity, int status)
    {
        Map<String, Object> superProperties = new HashMap<>();
        putPersonIdentity(userIdentity, superProperties);
        mixpanel.getPeople().set(StringDecoder.decode("", '\u00a6', '\u0005'), status);
        mixpanel.registerSuperPropertiesMap(superProperties);

        if (startupState.saveState(status)) {
            onEvent(new StartupEvent(status));
        }
    }

    @Override
    public void onKind(EventInfo.EventKind eventType)
    {
        mixpanel.timeEvent(eventType.getEventName());
    }

    @Override
    public void onClear()
    {
        Map<String, Object> superProperties = new HashMap<>();
        superProperties.put(StringDecoder.decodeWithSeed("", '\u00de', '\u00c2', '\u0001'), projectToken);
        superProperties.put(StringDecoder.decode("", '\u00d0', '\u0002'), deviceInfo.getPlatform());
        superProperties.put(StringDecoder.decode("", '\\', '\u0002'), buildVersionString(deviceInfo));
        superProperties.put(StringDecoder.decode("", '\u0016', '\0'), deviceInfo.getDeviceName());
        superProperties.put(StringDecoder.decode("", '\u00fe', '\u0002'), isInternalBuild());
        superProperties.put(StringDecoder.decode("", '\u0015', '\u0004'), debuggable);
        mixpanel.registerSuperPropertiesMap(superProperties);
    }

    @Override
    public void onRemove(String userId)
    {
        Map<String, Object> superProperties = new HashMap<>();
        putPersonIdentity(userId, superProperties);
        mixpanel.registerSuperPropertiesMap(superProperties);
    }
}
