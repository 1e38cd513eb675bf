package app.secure;

/** A request kept queued until the server has answered it, so a failed run can resend it. */
public class PendingCommand {
    private final String path;
    private final String body;
    private final HttpClient.HttpMethod method;

    public PendingCommand(String path, String body, HttpClient.HttpMethod method) {
        this.path = path;
        this.body = body;
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public String getBody() {
        return body;
    }

    public HttpClient.HttpMethod getMethod() {
        return method;
    }
}
