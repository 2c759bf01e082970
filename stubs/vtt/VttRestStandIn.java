// Stand-in for the carrier's transcription (Vtt) REST server on 127.0.0.1: keeps each number's subscription, answers unpaid.
package vtt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class VttRestStandIn {
    /** Subscription status codes as the client reads them: 1 active, 7 inactive. */
    public static final int ACTIVE = 1;
    public static final int INACTIVE = 7;

    private final HttpServer server;
    private final Map<String, Map<String, String>> requested = new HashMap<>();
    private final Map<String, Integer> paidPlan = new HashMap<>();

    public VttRestStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base the app's REST locator setting points at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/vtt/";
    }

    /** Only a test's own call marks a plan as paid for a number. */
    public synchronized void setPaid(String number, int planCode) {
        paidPlan.put(number, planCode);
    }

    /** The form fields of the last subscribe request for a number, or null. */
    public synchronized Map<String, String> subscribeRequest(String number) {
        return requested.get(number);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceFirst("^/vtt/", "").split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.length < 2) {
            send(exchange, 404, "");
            return;
        }
        String number = path[0];
        String xml;
        synchronized (this) {
            switch (path[1]) {
                case "subscription":
                    break;
                case "subscribe":
                    requested.put(number, form(body));
                    break;
                case "unsubscribe":
                    requested.remove(number);
                    paidPlan.remove(number);
                    break;
                default:
                    send(exchange, 404, "");
                    return;
            }
            Integer plan = paidPlan.get(number);
            xml = "<Subscription><Status>" + (plan != null ? ACTIVE : INACTIVE) + "</Status>"
                    + "<Expiration>0</Expiration>"
                    + (plan != null ? "<Plan><PlanCode>" + plan + "</PlanCode></Plan>" : "")
                    + "</Subscription>";
        }
        send(exchange, 200, xml);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
