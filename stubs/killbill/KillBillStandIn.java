// Stand-in for the Kill Bill billing server (with the carrier's account plugin) on 127.0.0.1: keeps accounts per MSISDN and answers unpaid: a subscribe is refused for want of payment, and only a test's own call (setBundles) gives an account a plan. The plugin knows a number's subscriber status only when a test's own call (setSubscriber) sets it; any other number is not found and gets no account.
package killbill;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class KillBillStandIn {
    private final HttpServer server;
    /** MSISDN to Kill Bill account id. */
    private final Map<String, UUID> accounts = new HashMap<>();
    /** MSISDN to the carrier's subscriber status (0 active, 1 suspended, 2 cancelled) as a test set it. */
    private final Map<String, Integer> subscribers = new HashMap<>();
    /** Account id to the JSON of its bundles; an account has none (unpaid) unless a test's own call adds one. */
    private final Map<UUID, String> bundles = new HashMap<>();
    /** Account id to its custom fields (name, value, ids) as the client posted them. */
    private final Map<UUID, JsonArray> customFields = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    /** The carrier's catalog (Kill Bill catalogs JSON): the voice-to-text plan it sells. */
    private final String catalog = "[{\"name\":\"VVM Catalog\",\"effectiveDate\":\"2024-01-01T00:00:00.000Z\","
            + "\"products\":[{\"type\":\"BASE\",\"name\":\"Voice2Text\",\"prettyName\":\"Voice to Text\","
            + "\"plans\":[{\"name\":\"V2T\",\"prettyName\":\"Voice to Text monthly\",\"billingPeriod\":\"MONTHLY\","
            + "\"phases\":[{\"type\":\"EVERGREEN\",\"prices\":[{\"currency\":\"USD\",\"value\":2.99}]}]}]}]}]";

    public KillBillStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized UUID accountOf(String msisdn) {
        return accounts.get(msisdn);
    }

    /** Records the number as the carrier's subscriber with that status; only a test calls this. */
    public synchronized void setSubscriber(String msisdn, int subscriberStatus) {
        subscribers.put(msisdn, subscriberStatus);
    }

    /** Sets an account's bundles (Kill Bill bundle JSON array); only a test calls this. */
    public synchronized void setBundles(UUID account, String bundlesJson) {
        bundles.put(account, bundlesJson);
    }

    /** Gives the number's account a custom field, as an earlier install of the app left it; only a test calls this. */
    public synchronized void setCustomField(String msisdn, String name, String value) {
        UUID id = accounts.computeIfAbsent(msisdn, key -> UUID.randomUUID());
        JsonObject field = new JsonObject();
        field.addProperty("name", name);
        field.addProperty("value", value);
        field.addProperty("customFieldId", UUID.randomUUID().toString());
        field.addProperty("objectId", id.toString());
        field.addProperty("objectType", "ACCOUNT");
        customFields.computeIfAbsent(id, key -> new JsonArray()).add(field);
    }

    /** "METHOD path" of each request received, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            requests.add(method + " " + path);
            if ("POST".equals(method) && path.equals("/plugins/dish-sync-plugin/createAccount")) {
                String msisdn = JsonParser.parseString(body).getAsJsonObject().get("msisdn").getAsString();
                JsonObject answer = new JsonObject();
                Integer status = subscribers.get(msisdn);
                if (status == null) {
                    // Not the carrier's subscriber: status unknown and not found, and no account.
                    answer.addProperty("carrierStatus", -1);
                    answer.addProperty("subscriberStatus", 404);
                    send(exchange, 200, answer.toString());
                    return;
                }
                UUID id = accounts.computeIfAbsent(msisdn, key -> UUID.randomUUID());
                JsonObject customer = new JsonObject();
                customer.addProperty("id", "c-" + msisdn);
                customer.addProperty("subscriptionId", "s-" + msisdn);
                customer.addProperty("msisdn", msisdn);
                answer.addProperty("carrierStatus", 0);
                answer.addProperty("subscriberStatus", status);
                answer.add("customer", customer);
                answer.addProperty("kbAccountId", id.toString());
                answer.addProperty("kbExternalKey", msisdn);
                send(exchange, 200, answer.toString());
                return;
            }
            String[] parts = path.split("/");
            if ("GET".equals(method) && path.equals("/1.0/kb/catalog")) {
                send(exchange, 200, catalog);
                return;
            }
            if ("POST".equals(method) && path.equals("/1.0/kb/subscriptions")) {
                JsonObject asked = JsonParser.parseString(body).getAsJsonObject();
                UUID account = UUID.fromString(asked.get("accountId").getAsString());
                String product = productOf(asked.get("planName").getAsString());
                if (!accounts.containsValue(account) || product == null) {
                    send(exchange, 400, "");
                    return;
                }
                // No account here has a payment method: the purchase is refused (unpaid).
                send(exchange, 402, "{\"className\":\"PaymentApiException\",\"code\":7009,"
                        + "\"message\":\"No payment method on the account\"}");
                return;
            }
            // /1.0/kb/accounts/{id}/bundles and /customFields
            if (parts.length == 6 && parts[3].equals("accounts") && accounts.containsValue(UUID.fromString(parts[4]))) {
                UUID id = UUID.fromString(parts[4]);
                JsonArray fields = customFields.computeIfAbsent(id, key -> new JsonArray());
                if ("GET".equals(method) && parts[5].equals("bundles")) {
                    send(exchange, 200, bundles.getOrDefault(id, "[]"));
                    return;
                }
                if (parts[5].equals("customFields")) {
                    if ("POST".equals(method)) {
                        for (JsonElement posted : JsonParser.parseString(body).getAsJsonArray()) {
                            JsonObject field = posted.getAsJsonObject();
                            field.addProperty("customFieldId", UUID.randomUUID().toString());
                            field.addProperty("objectId", id.toString());
                            field.addProperty("objectType", "ACCOUNT");
                            fields.add(field);
                        }
                        exchange.getResponseHeaders().set("Location", baseUrl() + path);
                        send(exchange, 201, "");
                        return;
                    }
                    if ("GET".equals(method)) {
                        send(exchange, 200, fields.toString());
                        return;
                    }
                }
            }
        }
        send(exchange, 404, "");
    }

    /** The catalog's product that holds a plan of this name, or null. */
    private String productOf(String plan) {
        for (JsonElement each : JsonParser.parseString(catalog).getAsJsonArray()) {
            for (JsonElement product : each.getAsJsonObject().getAsJsonArray("products")) {
                for (JsonElement known : product.getAsJsonObject().getAsJsonArray("plans")) {
                    if (plan.equals(known.getAsJsonObject().get("name").getAsString())) {
                        return product.getAsJsonObject().get("name").getAsString();
                    }
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
