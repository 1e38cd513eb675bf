/*
 * Assembles a map of endpoint API properties, all held as strings, from the application
 * configuration, custom push properties, device information and endpoint information.
 * buildEndpointProperties fills one TreeMap through helper methods in a fixed order. Each put
 * replaces any earlier value for the same key, so later helpers win, and the defaults go in last.
 * buildProperties only unpacks an EndpointContext into that call.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;

import java.util.Map;
import java.util.TreeMap;

public final class EndpointPropertiesBuilder {

    private static final String SECURE_ELEMENT_TYPE_EMULATED = "EMULATED";

    private static final String SEOS_ISSUER_ID = "SOFT_SEOS_2";

    /**
     * A null constant, so the diversification key is present in the map with a null value, which
     * TreeMap allows.
     */
    private static final String NO_DIVERSIFICATION_DATA = null;

    private EndpointPropertiesBuilder() {
    }

    /**
     * Called last, so these three values replace anything earlier helpers put under the same keys.
     */
    private static void putDefaults(final Map<EndpointApiProperty, String> properties) {
        properties.put(EndpointApiProperty.SECURE_ELEMENT_TYPE,
            SECURE_ELEMENT_TYPE_EMULATED);
        properties.put(EndpointApiProperty.SSD_DIVERSIFICATION_DATA,
            NO_DIVERSIFICATION_DATA);
        properties.put(EndpointApiProperty.SECURE_ELEMENT_ISSUER_ID,
            SEOS_ISSUER_ID);
    }

    private static void putEndpointInfo(EndpointInfo endpointInfo,
        Map<EndpointApiProperty, String> properties) {
        // A null endpointInfo adds none of these keys.
        if (endpointInfo != null) {
            // Algorithm ids are stored as their decimal text via String.valueOf; for example, an
            // id of 2 becomes "2".
            properties.put(EndpointApiProperty.HASH_ALG,
                String.valueOf(endpointInfo.getHashAlgorithm().algorithmId()));
            properties.put(EndpointApiProperty.ENC_ALG,
                String.valueOf(endpointInfo.getEncryptionAlgorithm().algorithmId()));
            properties
                .put(EndpointApiProperty.FILE_SYSTEM_SIZE, endpointInfo.getAllocatedFileSystemSize());
            properties.put(EndpointApiProperty.SEOS_VERSION, endpointInfo.getEndpointAppVersion());
            properties.put(EndpointApiProperty.TOOLS_VERSION, endpointInfo.getToolsVersion());
            properties
                .put(EndpointApiProperty.FILE_SYSTEM_VERSION, endpointInfo.getFileSystemVersion());
            // The SNMP username is added only for endpoints that are not yet personalized.
            if (!endpointInfo.isPersonalized()) {
                properties.put(EndpointApiProperty.SNMP_USERNAME, endpointInfo.getUsername());
            }
            // Both a null id and the text "0" leave ENDPOINT_ID out of the map.
            if (endpointInfo.getSeosId() != null && !endpointInfo.getSeosId().equals("0")) {
                properties.put(EndpointApiProperty.ENDPOINT_ID, endpointInfo.getSeosId());
            }
        }
    }

    private static void putPushProperties(ApplicationProperty[] customProperties,
        Map<EndpointApiProperty, String> properties) {
        if (customProperties != null) {
            // If several entries have the PUSH_ID key, the last one in the array wins. Entries
            // with other keys are ignored.
            for (ApplicationProperty customProperty : customProperties) {
                if (customProperty.key() == ApplicationProperty.Key.PUSH_ID) {
                    properties.put(EndpointApiProperty.PUSH_ID, customProperty.value());
                }
            }
        }
    }

    public static Map<EndpointApiProperty, String> buildProperties(EndpointContext endpointContext,
        ApplicationProperty... properties) {
        return buildEndpointProperties(endpointContext.getEndpointInfo(),
            endpointContext.getDeviceInfo(), endpointContext.getApiConfiguration(),
            properties);
    }

    private static void putDeviceInfo(final DeviceInfo deviceInfo,
        final Map<EndpointApiProperty, String> properties) {
        // Unlike endpointInfo, deviceInfo is used without a null check, so it must be non-null.
        properties.put(EndpointApiProperty.OS_VERSION, deviceInfo.osVersion());
        properties.put(EndpointApiProperty.PUSH_PROVIDER, deviceInfo.pushProvider());
        // Booleans are stored as the text "true" or "false".
        properties.put(EndpointApiProperty.BLE_CAPABILITY, Boolean.toString(deviceInfo.bleCapable()));
        properties.put(EndpointApiProperty.HCE_CAPABILITY, Boolean.toString(deviceInfo.hceCapable()));
        // NFC capability is always "false", whatever the device reports.
        properties
            .put(EndpointApiProperty.NFC_CAPABILITY, Boolean.toString(Boolean.FALSE));
        properties.put(EndpointApiProperty.OPEN_MOBILE_API, deviceInfo.openMobileApi());
        properties.put(EndpointApiProperty.DEVICE_MANUFACTURER, deviceInfo.manufacturer());
        properties.put(EndpointApiProperty.DEVICE_MODEL, deviceInfo.model());
        properties.put(EndpointApiProperty.SIM_OPERATOR, deviceInfo.simOperator());
        properties.put(EndpointApiProperty.ROOT_DETECTED, Boolean.toString(deviceInfo.rootDetected()));
        properties.put(EndpointApiProperty.MOBILE_SDK_VERSION, deviceInfo.mobileSdkVersion());
        properties.put(EndpointApiProperty.ACCESS_TOKEN, deviceInfo.accessToken());
    }

    private static void putAppConfig(ApiConfiguration apiConfig,
        Map<EndpointApiProperty, String> properties) {
        // The version entry is taken from the application description.
        properties
            .put(EndpointApiProperty.APPLICATION_VERSION, apiConfig.applicationDescription());
        properties
            .put(EndpointApiProperty.APPLICATION_ID, apiConfig.applicationId());
    }

    public static Map<EndpointApiProperty, String> buildEndpointProperties(
        final EndpointInfo endpointInfo,
        final DeviceInfo deviceInfo,
        final ApiConfiguration apiConfig,
        final ApplicationProperty[] customProperties) {

        // TreeMap keeps entries in the natural order of their keys, so iteration order does not
        // depend on the order of the puts below.
        final TreeMap<EndpointApiProperty, String> endpointProperties = new TreeMap<>();
        putAppConfig(apiConfig, endpointProperties);
        putPushProperties(customProperties, endpointProperties);
        putDeviceInfo(deviceInfo, endpointProperties);
        putEndpointInfo(endpointInfo, endpointProperties);
        putDefaults(endpointProperties);

        return endpointProperties;
    }
}
