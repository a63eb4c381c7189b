// Stand-in for the ESP8266 clock panel (DraravikRTC-): its access point's POST /wifi and its POST /rtc.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers POST /wifi {"ssid","password"} and POST /rtc {"epochMillis"} with 200 and records each
 * request ("POST /wifi {...}"); GET /standin/requests lists them. The app reaches it through
 * -Dsignage.esp.base=http://127.0.0.1:PORT (for 192.168.4.1) or as the known IP 127.0.0.1:PORT.
 *
 * Command line: java stubs/standins/EspPanel.java [port]
 */
public final class EspPanel {
    private final HttpServer server;
    public final List<String> requests = new ArrayList<>();

    public EspPanel(int port) throws IOException {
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

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean known = ex.getRequestMethod().equals("POST") && (path.equals("/wifi") || path.equals("/rtc"));
        String answer;
        synchronized (requests) {
            if (known) requests.add("POST " + path + " " + body);
            answer = path.equals("/standin/requests") ? String.join("\n", requests) + "\n" : known ? "OK" : "not found";
        }
        byte[] data = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(known || path.equals("/standin/requests") ? 200 : 404, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    public static void main(String[] args) throws Exception {
        EspPanel panel = new EspPanel(args.length > 0 ? Integer.parseInt(args[0]) : 8788);
        System.out.println("ESP8266 panel stand-in on " + panel.base());
    }
}
