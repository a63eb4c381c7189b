// Stand-in for the cloud console behind fleet.example, pairing.example, console.example and licensing.example, and for the tunnel edge of device.example.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The console as the app meets it (run with -Dsignage.cloud.base=http://127.0.0.1:PORT):
 * POST /pair/register {code} registers a code as pending; GET /pair/status?code= answers pending,
 * or the claim once the test claimed it; GET /license?domain= answers the domain's group state and
 * never a key (the licence is always refused), {"clientId":null} for an unknown domain;
 * POST /device/leave-group and /device/unpair {domain}; GET /update the release set by the test,
 * GET /apk/update.apk its bytes. Any /api/ or /media/ path goes on to the device behind the tunnel
 * (the tunnel target). The test's own calls: claim, group, forget, update, tunnel, also over HTTP
 * under /standin/. Every request is recorded (GET /standin/requests).
 *
 * Command line: java stubs/standins/CloudConsole.java [port] [--apk FILE --version N] [--tunnel URL]
 */
public final class CloudConsole {
    private final HttpServer server;
    public final List<String> requests = new ArrayList<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> groups = new ConcurrentHashMap<>();
    private volatile String lastCode;
    private volatile String updateJson;
    private volatile byte[] apk;
    private volatile String tunnel;

    public CloudConsole(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last code the device registered. */
    public String lastCode() {
        return lastCode;
    }

    /** The test's claim of a code: the device gets domain and token, the domain a group state. */
    public void claim(String code, String domain, String token) {
        codes.put(code, "{\"status\":\"claimed\",\"domain\":\"" + domain + "\",\"token\":\"" + token + "\"}");
        groups.putIfAbsent(domain, "{\"clientId\":\"client-1\",\"sessionSecret\":\"secret-1\",\"groupId\":\"\"}");
    }

    /** The group state answered for a domain (a JSON object without key). */
    public void group(String domain, String json) {
        if (json.contains("\"key\"")) throw new IllegalArgumentException("the licence endpoint hands out no key");
        groups.put(domain, json);
    }

    /** Unpairs a domain on the console's side. */
    public void forget(String domain) {
        groups.remove(domain);
    }

    /** The latest release: the APK served at /apk/update.apk and the checksum announced for it. */
    public void update(int versionCode, byte[] apkBytes, String sha256) {
        apk = apkBytes;
        updateJson = "{\"latestVersionCode\":" + versionCode + ",\"latestVersionName\":\"" + versionCode
                + ".0\",\"latestApkUrl\":\"https://console.example/apk/update.apk\",\"latestApkSha256\":\"" + sha256 + "\"}";
    }

    /** Where device.example's /api/ and /media/ requests go: the device behind its tunnel. */
    public void tunnel(String target) {
        tunnel = target;
    }

    public static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (requests) {
            requests.add(ex.getRequestMethod() + " " + path + (query.isEmpty() ? "" : "?" + query)
                    + (body.isEmpty() ? "" : " " + body));
        }
        try {
            if (path.startsWith("/api/") || path.startsWith("/media/")) {
                relay(ex);
                return;
            }
            switch (path) {
                case "/pair/register" -> {
                    String code = field(body, "code");
                    codes.putIfAbsent(code, "{\"status\":\"pending\"}");
                    lastCode = code;
                    reply(ex, 200, "{\"ok\":true}");
                }
                case "/pair/status" -> {
                    String status = codes.get(param(query, "code"));
                    reply(ex, status == null ? 404 : 200, status == null ? "{\"status\":\"unknown\"}" : status);
                }
                case "/license" -> reply(ex, 200, groups.getOrDefault(param(query, "domain"), "{\"clientId\":null}"));
                case "/device/leave-group" -> {
                    groups.computeIfPresent(field(body, "domain"), (d, g) -> g.replaceAll("\"groupId\":\"[^\"]*\"", "\"groupId\":\"\""));
                    reply(ex, 200, "{\"ok\":true}");
                }
                case "/device/unpair" -> {
                    forget(field(body, "domain"));
                    reply(ex, 200, "{\"ok\":true}");
                }
                case "/update" -> reply(ex, updateJson == null ? 404 : 200, updateJson == null ? "{}" : updateJson);
                case "/apk/update.apk" -> reply(ex, apk == null ? 404 : 200, apk == null ? new byte[0] : apk);
                // The test's own calls from the command line.
                case "/standin/claim" -> {
                    String code = param(query, "code");
                    claim(code == null ? lastCode : code, param(query, "domain"), param(query, "token"));
                    reply(ex, 200, codes.get(code == null ? lastCode : code));
                }
                case "/standin/group" -> {
                    group(param(query, "domain"), body);
                    reply(ex, 200, body);
                }
                case "/standin/forget" -> {
                    forget(param(query, "domain"));
                    reply(ex, 200, "{\"ok\":true}");
                }
                case "/standin/requests" -> {
                    synchronized (requests) {
                        reply(ex, 200, String.join("\n", requests) + "\n");
                    }
                }
                default -> reply(ex, 404, "{}");
            }
        } catch (Exception e) {
            reply(ex, 500, "{\"error\":\"" + e + "\"}");
        }
    }

    private void relay(HttpExchange ex) throws IOException {
        if (tunnel == null) {
            reply(ex, 502, "{\"error\":\"no tunnel\"}");
            return;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(tunnel + ex.getRequestURI()).openConnection();
        conn.setRequestMethod(ex.getRequestMethod());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) conn.setRequestProperty("Range", range);
        int code = conn.getResponseCode();
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        byte[] data = in == null ? new byte[0] : in.readAllBytes();
        String contentRange = conn.getHeaderField("Content-Range");
        if (contentRange != null) ex.getResponseHeaders().set("Content-Range", contentRange);
        reply(ex, code, data);
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        reply(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : 8787;
        CloudConsole console = new CloudConsole(port);
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--apk")) {
                byte[] data = Files.readAllBytes(new File(args[i + 1]).toPath());
                int version = 2;
                for (int j = 0; j + 1 < args.length; j++) if (args[j].equals("--version")) version = Integer.parseInt(args[j + 1]);
                console.update(version, data, sha256(data));
            }
            if (args[i].equals("--tunnel")) console.tunnel(args[i + 1]);
        }
        System.out.println("Cloud console stand-in on " + console.base() + " (licence always refused)");
    }
}
