package app.secure;

/**
 * A server answer. The server puts its next command in the body of a successful answer; an empty
 * body ends the exchange.
 */
public class HttpResponse {
    private final int statusCode;
    private final String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    public boolean hasNextRequest() {
        return isSuccessful() && body != null && !body.isEmpty();
    }
}
