/*
 * Holds together the endpoint info, device info, API configuration and session manager supplied at
 * construction. The fields are final and each getter returns the stored reference unchanged, so
 * one instance gives callers a fixed bundle of these collaborators.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;

public class EndpointContext {
    private final EndpointInfo endpointInfo;
    private final DeviceInfo deviceInfo;
    private final ApiConfiguration apiConfiguration;
    private final  SeosSessionManager sessionManager;

    public EndpointContext(final EndpointInfo endpointInfo, DeviceInfo deviceInfo, final ApiConfiguration apiConfiguration, SeosSessionManager sessionManager) {
        this.endpointInfo = endpointInfo;
        this.deviceInfo = deviceInfo;
        this.apiConfiguration = apiConfiguration;
        this.sessionManager = sessionManager;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public ApiConfiguration getApiConfiguration() {
        return apiConfiguration;
    }

    public SeosSessionManager getSessionManager() {
        return sessionManager;
    }

    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }
}
