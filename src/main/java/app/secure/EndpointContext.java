package app.secure;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;

/**
 * Holds the endpoint, device info, configuration and session manager together. The fields are
 * final and set once.
 */
public class EndpointContext {
    private final EndpointInfo endpointInfo;
    private final DeviceInfo transport;
    private final ApiConfiguration apiConfiguration;
    private final  SeosSessionManager session;

    /**
     * Arguments are stored exactly as given, and none is checked for null.
     */
    public EndpointContext(final EndpointInfo endpointInfo, DeviceInfo transport, final ApiConfiguration apiConfiguration, SeosSessionManager session) {
        this.endpointInfo = endpointInfo;
        this.transport = transport;
        this.apiConfiguration = apiConfiguration;
        this.session = session;
    }

    public DeviceInfo getSession() {
        return transport;
    }

    public ApiConfiguration getApiConfiguration() {
        return apiConfiguration;
    }

    public SeosSessionManager getTransport() {
        return session;
    }

    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }
}
