/*
 * Stand-in for the SDK's own server, which can't be had here: a plain HTTP server on 127.0.0.1
 * that answers what RequestBuilder sends, in the formats the SDK's parsers read. Per app key, from
 * a data file (stubs/standin/apps.json by default): the init config, with an ssid assigned per
 * device (the request's uid) and the in-app config, the A/B config, and the in-app messages by
 * campaign id. /e keeps the event batches it receives, prints them when run on its own, and lists
 * them on GET /e. /iam/nc?id=12,34 answers with the message of the first listed campaign that has
 * one, /iam/preview?id=12 with that campaign's message; it keeps each of these requests (method,
 * path, query and body), listed by getInAppRequests. An unknown app key gets a 403, a campaign
 * without a message a 404. Request bodies may be gzipped; replies to the SDK are gzipped JSON.
 *
 * On its own: java -cp <classes and org.json> standin.SdkServer [port] [data file]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class SdkServer {
    public static final String DATA_FILE = "stubs/standin/apps.json";

    private final HttpServer server;
    private final JSONObject apps;
    private final boolean verbose;
    private final Map<String, String> ssids = new ConcurrentHashMap<>();
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final List<JSONObject> inAppRequests = new CopyOnWriteArrayList<>();

    public SdkServer(int port, String dataFile, boolean verbose) throws Exception {
        this.apps = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        this.verbose = verbose;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give SDKConfiguration.setHost. */
    public String getHost() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every event batch received on /e, in arrival order. */
    public List<JSONObject> getReceived() {
        return received;
    }

    /**
     * Every /iam/nc and /iam/preview request, in arrival order, as {"method", "path", "query",
     * "body"}; the body is the request's JSON, unzipped, or {} when it had none.
     */
    public List<JSONObject> getInAppRequests() {
        return inAppRequests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && "/e".equals(path)) {
                reply(exchange, 200, new JSONArray(received).toString(2).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject app = apps.optJSONObject(String.valueOf(exchange.getRequestHeaders().getFirst("X-App-Key")));
            if (app == null) {
                reply(exchange, 403, "unknown app key".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject body = readBody(exchange);
            JSONObject answer;
            switch (path) {
                case "/init":
                    answer = new JSONObject(app.getJSONObject("init").toString());
                    answer.put("ssid", ssids.computeIfAbsent(body.optString("uid"), uid -> UUID.randomUUID().toString()));
                    break;
                case "/abtest":
                    answer = new JSONObject().put("data", app.optJSONObject("abtest"));
                    break;
                case "/e":
                    received.add(body);
                    if (verbose) {
                        System.out.println("received " + body.toString(2));
                    }
                    answer = new JSONObject().put("code", 0);
                    break;
                case "/iam/nc":
                case "/iam/preview":
                    answer = null;
                    String query = String.valueOf(exchange.getRequestURI().getQuery());
                    inAppRequests.add(new JSONObject().put("method", exchange.getRequestMethod())
                            .put("path", path).put("query", query).put("body", body));
                    for (String id : query.substring(query.indexOf('=') + 1).split(",")) {
                        answer = answer != null ? answer : app.optJSONObject("messages").optJSONObject(id);
                    }
                    if (answer == null) {
                        reply(exchange, 404, ("no message for " + query).getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    break;
                default:
                    reply(exchange, 404, ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
                    return;
            }
            reply(exchange, 200, gzip(answer.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            reply(exchange, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject readBody(HttpExchange exchange) throws Exception {
        byte[] bytes;
        try (InputStream in = exchange.getRequestBody()) {
            bytes = in.readAllBytes();
        }
        if (bytes.length == 0) {
            return new JSONObject();
        }
        if (bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                bytes = in.readAllBytes();
            }
        }
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        SdkServer server = new SdkServer(port, args.length > 1 ? args[1] : DATA_FILE, true);
        System.out.println("SDK server stand-in at " + server.getHost());
    }
}
