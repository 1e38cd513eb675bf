package app.secure;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The credential server's paths. Requests after the setup POST carry the endpoint's session token,
 * which the setup POST sent as ACCESS_TOKEN.
 */
final class SecureRequests {

    static final String UPDATE_PATH = "endpoint/update";
    static final String UNREGISTER_PATH = "endpoint/unregister";

    private SecureRequests() {
    }

    /** The path of the setup POST for an invitation code. */
    static String setupPath(String invitationCode) {
        return "setup/" + encode(invitationCode);
    }

    static String buildUrl(String serverUrl, String path) {
        return serverUrl.endsWith("/") ? serverUrl + path : serverUrl + "/" + path;
    }

    /** The URL of the acknowledgement of a setup command. */
    static String setupAckUrl(String serverUrl, String path, String commandId, String sessionToken) {
        return withToken(buildUrl(serverUrl, path + "/" + encode(commandId)), sessionToken);
    }

    /** The path, relative to the server URL, of the acknowledgement of a SEOS command. */
    static String commandAckPath(String appId, String deviceId, String commandId, String sessionToken) {
        return withToken("endpoint/" + encode(deviceId) + "/commands/" + encode(commandId), sessionToken)
            + "&app=" + encode(appId);
    }

    static String withToken(String path, String sessionToken) {
        return path + "?token=" + encode(sessionToken);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
