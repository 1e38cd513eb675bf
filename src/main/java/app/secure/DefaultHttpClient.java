/*
 * Sends one HTTP request per call and returns its status together with the whole response body as
 * UTF-8 text. The target URL is resolved against the base URL when one was given. A JSON body is
 * written only when the caller passes one. The connection is disconnected in every case. Any I/O
 * failure, including a malformed URL, is rethrown as ApduTransportException naming the method and
 * the URL.
 */
package app.secure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HttpClient over HttpURLConnection. Relative URLs, such as the command paths of an update, are
 * resolved against the base URL given at construction.
 */
public class DefaultHttpClient implements HttpClient {
    /**
     * When null, every URL passed to sendRequest must be absolute.
     */
    private final String baseUrl;

    public DefaultHttpClient() {
        this(null);
    }

    public DefaultHttpClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public HttpResponse sendRequest(String url, String body, HttpMethod method) throws ApduTransportException {
        HttpURLConnection connection = null;
        try {
            URL target = baseUrl == null ? new URL(url) : new URL(new URL(baseUrl), url);
            connection = (HttpURLConnection) target.openConnection();
            connection.setRequestMethod(method.name());
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // For status 400 and above, getInputStream would throw, so the error stream is read
            // instead; the caller gets the server's error body with its status rather than an
            // exception.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HttpResponse(status, readBody(in));
        } catch (IOException e) {
            throw new ApduTransportException(method + " " + url + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        // getErrorStream can return null when the server sent no body, which yields empty text.
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read = stream.read(buffer); read != -1; read = stream.read(buffer)) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
