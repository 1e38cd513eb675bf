package app.secure;

/** Sends one request to the credential server and returns its answer. */
public interface HttpClient {

    enum HttpMethod {
        GET,
        POST,
        PUT
    }

    /**
     * The body is sent as JSON when not null. Throws ApduTransportException when the server cannot
     * be reached; a failing status is returned, not thrown.
     */
    HttpResponse sendRequest(String url, String body, HttpMethod method) throws ApduTransportException;
}
