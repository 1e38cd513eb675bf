/*
 * Stand-in for the credential server, written from the client's requests (SetupSessionTask,
 * SeosCommandHandler, SecureRequests). The real server commands the phone's secure element and is
 * not rebuilt: this one hands out the setup commands for one invitation code, then an ISSUE
 * command for each key it was given and an UNINSTALL command to unregister, on 127.0.0.1
 * (com.sun.net.httpserver).
 */
package credentialserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Paths, relative to {@link #url()}:
 * POST setup/{code} (the phone's properties; ACCESS_TOKEN names the endpoint from then on),
 * PUT setup/{code}/{commandId}?token=, POST endpoint/update?token=,
 * PUT endpoint/{deviceId}/commands/{commandId}?token=&amp;app=, POST endpoint/unregister?token=.
 * Each answer carries the next command as JSON (200) or nothing when there is none (204).
 * GET event-names/{manufacturer}/{model}/{release}/{clientId}/ answers the enabled analytics event
 * names as {"events": [names]}, 404 while none are given.
 */
public class CredentialServer {

    /** A key to issue; dates as yyyy-MM-dd. */
    public static final class Key {
        final String label;
        final String issuer;
        final String beginDate;
        final String endDate;

        public Key(String label, String issuer, String beginDate, String endDate) {
            this.label = label;
            this.issuer = issuer;
            this.beginDate = beginDate;
            this.endDate = endDate;
        }
    }

    /** A set-up endpoint: the commands it still gets and the keys it holds. */
    private static final class Endpoint {
        final String seosId;
        final Deque<JsonObject> commands = new ArrayDeque<>();
        final Set<String> issued = new LinkedHashSet<>();
        boolean setUp;

        Endpoint(String seosId) {
            this.seosId = seosId;
        }
    }

    private final HttpServer server;
    private final String invitationCode;
    private final Map<String, Key> keys = new LinkedHashMap<>();
    private final Set<String> revoked = new LinkedHashSet<>();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Gson gson = new Gson();
    private Set<String> enabledEvents;
    private int nextId = 1;

    public CredentialServer(int port, String invitationCode, List<Key> keys) throws IOException {
        this.invitationCode = invitationCode;
        for (Key key : keys) {
            this.keys.put(key.label, key);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The next update of each endpoint holding the key revokes it. */
    public synchronized void revokeKey(String label) {
        revoked.add(label);
    }

    /** The analytics event names the phone is to send. */
    public synchronized void enableEvents(Set<String> names) {
        enabledEvents = names;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status;
        String body = "";
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JsonObject answer = route(exchange.getRequestMethod(), path, query, read(exchange.getRequestBody()));
            status = answer == null ? 204 : 200;
            body = answer == null ? "" : gson.toJson(answer);
        } catch (Status e) {
            status = e.status;
            body = e.getMessage();
        } catch (RuntimeException e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(String method, String[] path, Map<String, String> query, String body) {
        String route = method + " " + path[0] + "/" + path.length;
        switch (route) {
            case "POST setup/2":
                return setup(path[1], gson.fromJson(body, JsonObject.class));
            case "PUT setup/3":
                return acknowledge(endpoint(query), path[2], gson.fromJson(body, JsonObject.class));
            case "POST endpoint/2":
                if (path[1].equals("update")) {
                    return update(endpoint(query));
                }
                if (path[1].equals("unregister")) {
                    return unregister(endpoint(query));
                }
                break;
            case "PUT endpoint/4":
                return acknowledge(endpoint(query), path[3], gson.fromJson(body, JsonObject.class));
            case "GET event-names/5":
                if (enabledEvents == null) {
                    throw new Status(404, "No event names");
                }
                JsonObject names = new JsonObject();
                names.add("events", gson.toJsonTree(enabledEvents));
                return names;
            default:
                break;
        }
        throw new Status(404, "No such path");
    }

    private JsonObject setup(String code, JsonObject properties) {
        if (!code.equals(invitationCode)) {
            throw new Status(404, "Unknown invitation code");
        }
        JsonElement token = properties.get("ACCESS_TOKEN");
        if (token == null) {
            throw new Status(400, "No ACCESS_TOKEN");
        }
        Endpoint endpoint = new Endpoint(String.valueOf(nextId++));
        endpoints.put(token.getAsString(), endpoint);
        Map<Integer, String> personalization = new LinkedHashMap<>();
        personalization.put(0x01, endpoint.seosId);
        personalization.put(0x02, "endpoint-" + endpoint.seosId);
        personalization.put(0x04, url() + "download/" + endpoint.seosId);
        personalization.put(0x05, String.valueOf(Character.digit(code.charAt(0), 16)));
        ByteArrayOutputStream tlvs = new ByteArrayOutputStream();
        personalization.forEach((tag, value) -> tlvs.writeBytes(tlv(tag, utf8(value))));
        JsonObject ake = command("commandType", "AKE", "commands", Arrays.asList(apdu("80DB00EE", tlvs.toByteArray())));
        ake.addProperty("keepSession", false);
        endpoint.commands.add(ake);
        JsonObject poll = command("commandType", "POLL", "commands", null);
        poll.addProperty("pollIntervalMillis", 10);
        endpoint.commands.add(poll);
        return endpoint.commands.peek();
    }

    private JsonObject update(Endpoint endpoint) {
        if (!endpoint.setUp) {
            throw new Status(403, "Endpoint not set up");
        }
        endpoint.commands.clear();
        for (Key key : keys.values()) {
            if (!revoked.contains(key.label) && !endpoint.issued.contains(key.label)) {
                endpoint.commands.add(seosCommand("ISSUE", key));
            }
        }
        for (String label : revoked) {
            if (endpoint.issued.contains(label)) {
                endpoint.commands.add(seosCommand("REVOKE", keys.get(label)));
            }
        }
        return endpoint.commands.peek();
    }

    /** The endpoint's only command is now UNINSTALL, with no APDUs: the phone's uninstall clears the element. */
    private JsonObject unregister(Endpoint endpoint) {
        endpoint.commands.clear();
        endpoint.commands.add(command("seosCommandType", "UNINSTALL", "snmpApdus", new ArrayList<>()));
        return endpoint.commands.peek();
    }

    /**
     * Checks that the acknowledgement answers the command handed out last, applies what the
     * command did (an acknowledged UNINSTALL forgets the endpoint) and returns the next one. A failed command ends the endpoint's commands.
     */
    private JsonObject acknowledge(Endpoint endpoint, String commandId, JsonObject acknowledgement) {
        JsonObject command = endpoint.commands.peek();
        if (command == null || !command.get("commandId").getAsString().equals(commandId)) {
            throw new Status(409, "Not the outstanding command");
        }
        endpoint.commands.remove();
        if (!"OK".equals(acknowledgement.get("commandStatus").getAsString())) {
            endpoint.commands.clear();
            return null;
        }
        JsonElement type = command.get("seosCommandType");
        if (type == null) {
            endpoint.setUp = endpoint.commands.isEmpty();
        } else if (type.getAsString().equals("UNINSTALL")) {
            endpoints.values().remove(endpoint);
        } else if (type.getAsString().equals("ISSUE")) {
            endpoint.issued.add(command.get("label").getAsString());
        } else {
            endpoint.issued.remove(command.get("label").getAsString());
        }
        return endpoint.commands.peek();
    }

    /**
     * ISSUE stores the key's ADF (PUT DATA of its template: OID, label, issuer, begin and end date
     * as seconds since 1970), REVOKE removes it (REMOVE ADF). A key's OID is 1.3.6.1.4.1.n, n its
     * place in the server's list from 1.
     */
    private JsonObject seosCommand(String type, Key key) {
        byte[] oid = tlv(0x06, new byte[]{0x2B, 0x06, 0x01, 0x04, 0x01,
            (byte) (new ArrayList<>(keys.keySet()).indexOf(key.label) + 1)});
        String apdu = type.equals("ISSUE")
            ? apdu("00DB3FFF", tlv(0x61, oid, tlv(0x80, utf8(key.label)), tlv(0x81, utf8(key.issuer)),
                tlv(0x82, date(key.beginDate)), tlv(0x83, date(key.endDate))))
            : apdu("80E40000", oid);
        JsonObject command = command("seosCommandType", type, "snmpApdus", Arrays.asList(apdu));
        command.addProperty("label", key.label);
        return command;
    }

    private JsonObject command(String typeField, String type, String apdusField, List<String> apdus) {
        JsonObject command = new JsonObject();
        command.addProperty("commandId", String.valueOf(nextId++));
        command.addProperty(typeField, type);
        command.add(apdusField, gson.toJsonTree(apdus));
        return command;
    }

    /**
     * An APDU (hex) of the emulated Seos applet's set (app.secure.CryptoApplet): header, Lc, data.
     * The setup's AKE writes the endpoint data object that the phone reads back (PUT DATA 00EE) as
     * TLVs of UTF-8 text.
     */
    private static String apdu(String header, byte[] data) {
        return header + String.format("%02X", data.length) + hex(data);
    }

    /** A TLV of the values one after the other, with a one-byte length (values here stay short). */
    private static byte[] tlv(int tag, byte[]... values) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] part : values) {
            value.writeBytes(part);
        }
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        tlv.write(tag);
        tlv.write(value.size());
        tlv.writeBytes(value.toByteArray());
        return tlv.toByteArray();
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** yyyy-MM-dd as four bytes of seconds since 1970 (UTC), big-endian. */
    private static byte[] date(String date) {
        return ByteBuffer.allocate(4).putInt((int) LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toEpochSecond()).array();
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    private Endpoint endpoint(Map<String, String> query) {
        Endpoint endpoint = endpoints.get(query.get("token"));
        if (endpoint == null) {
            throw new Status(401, "Unknown endpoint");
        }
        return endpoint;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** An answer with a failing status. */
    private static final class Status extends RuntimeException {
        final int status;

        Status(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Usage: CredentialServer port invitationCode ["label;issuer;beginDate;endDate" ...] */
    public static void main(String[] args) throws IOException {
        List<Key> keys = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            String[] parts = args[i].split(";", 4);
            keys.add(new Key(parts[0], parts[1], parts[2], parts[3]));
        }
        CredentialServer server = new CredentialServer(Integer.parseInt(args[0]), args[1], keys);
        server.start();
        System.out.println("Credential server stand-in at " + server.url());
    }
}
