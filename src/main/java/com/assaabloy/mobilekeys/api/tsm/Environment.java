package com.assaabloy.mobilekeys.api.tsm;

/**
 * A credential server the SDK talks to: its URL, display name, code (the first character of its
 * invitation codes) and certificate pin. Code 4 is the SDK consumer's own server.
 */
public class Environment {

    /** Code of an environment the app builds itself. */
    public static final int CUSTOM_CODE = 4;

    /** System property holding the URL of a custom server, e.g. a local stand-in. */
    public static final String SERVER_URL_PROPERTY = "mobilekeys.server.url";

    private static final String PIN = "sha256/zSOOD+y9x/AzKvPSUn3sY/0jaNAKkBmGmIoPLeUbsRQ=";

    public static final Environment PROD = new Environment("https://transport.service.example/TransportService/", "Prod", 0, PIN);

    public static final Environment INTEGRATION = new Environment("https://integration-transport.service.example/TransportService/", "Integration", 7, PIN);

    /** No environment: matches no invitation code. */
    public static final Environment NONE = new Environment("", "None", -1, null);

    private final String url;
    private final String displayName;
    private final int code;
    private final String pin;

    protected Environment(String url, String displayName, int code, String pin) {
        this.url = url;
        this.displayName = displayName;
        this.code = code;
        this.pin = pin;
    }

    protected Environment(String url, String displayName, String pin) {
        this(url, displayName, CUSTOM_CODE, pin);
    }

    /**
     * The custom environment named by {@link #SERVER_URL_PROPERTY}, or the fallback when the
     * property is not set.
     */
    public static Environment fromSystemProperty(Environment fallback) {
        String serverUrl = System.getProperty(SERVER_URL_PROPERTY);
        return serverUrl == null ? fallback : new Environment(serverUrl, "Custom", null);
    }

    public String url() {
        return url;
    }

    public String displayName() {
        return displayName;
    }

    public int code() {
        return code;
    }

    public String pin() {
        return pin;
    }
}
