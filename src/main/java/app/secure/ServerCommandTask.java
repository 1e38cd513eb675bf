package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

/**
 * An update (SecureRequests.UPDATE_PATH) or unregister (UNREGISTER_PATH): one POST to the server
 * path with the session token, then the SEOS commands the server answers with.
 */
public class ServerCommandTask extends SeosCommandHandler {
    private final String path;

    public ServerCommandTask(String path, String appId, String deviceId, DeviceInfo sessionStore, HttpClient client,
                             SeosSessionManager secureElement, MobileKeysCallback callback, StorageListener listener) {
        super(appId, deviceId, sessionStore, client, secureElement, callback, listener);
        this.path = path;
    }

    @Override
    public HttpResponse transmit(HttpClient client) throws ApduTransportException {
        return client.sendRequest(SecureRequests.withToken(path, getSessionToken()), null, HttpClient.HttpMethod.POST);
    }
}
