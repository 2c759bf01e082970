// Stand-in for the carrier's DOP subscriber server: answers GET subscribers/{mdn} with the status and ICCID set for that number, on 127.0.0.1.
package dopserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DopStandIn {
    private final HttpServer server;
    private final Map<String, JsonObject> subscribers = new ConcurrentHashMap<>();

    public DopStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL the app's dop_base_url setting takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Records the number as a subscriber with that status value and SIM ICCID. */
    public void setSubscriber(String mdn, int subscriberStatus, String iccid) {
        JsonObject customer = new JsonObject();
        customer.addProperty("id", "C" + mdn);
        customer.addProperty("subscriptionId", "S" + mdn);
        customer.addProperty("msisdn", mdn);
        customer.addProperty("iccid", iccid);
        JsonObject record = new JsonObject();
        record.addProperty("carrierStatus", 0);
        record.addProperty("subscriberStatus", subscriberStatus);
        record.add("customer", customer);
        subscribers.put(mdn, record);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            JsonObject record = null;
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/subscribers/")) {
                record = subscribers.get(URLDecoder.decode(path.substring("/subscribers/".length()), "UTF-8"));
            }
            byte[] body = (record == null ? "{}" : record.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(record == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }
}
