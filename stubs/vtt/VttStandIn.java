// Stand-in for the carrier's voice-to-text server on 127.0.0.1: takes transcription requests and answers each by an FCM data message.
package vtt;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public class VttStandIn {
    private final HttpServer server;
    private final String token;
    /** The speech engine: audio bytes to words. */
    private final Function<byte[], String> recognizer;
    private final List<JsonObject> requests = new ArrayList<>();
    /** FCM data messages sent, each with the FCM key of the device it goes to ("to"). */
    private final List<Map<String, String>> pushes = new ArrayList<>();

    public VttStandIn(String token, Function<byte[], String> recognizer) throws IOException {
        this.token = token;
        this.recognizer = recognizer;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/transcribe";
    }

    public synchronized List<JsonObject> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Map<String, String>> pushes() {
        return new ArrayList<>(pushes);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        JsonObject request = JsonParser.parseString(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String transId = UUID.randomUUID().toString();
        JsonObject result = new JsonObject();
        result.addProperty("transcript", recognizer.apply(Base64.getDecoder().decode(
                request.getAsJsonObject("audio").get("content").getAsString().replaceAll("\\s", ""))));
        result.add("mdn", request.get("mdn"));
        result.add("clientRefId", request.get("clientRefId"));
        result.addProperty("transId", transId);
        Map<String, String> push = new HashMap<>();
        JsonObject apiType = request.getAsJsonObject("requestConfig").getAsJsonObject("apiType");
        push.put("to", apiType.has("fcmKey") ? apiType.get("fcmKey").getAsString() : null);
        push.put("vtt_message_id", transId);
        push.put("vtt_message", result.toString());
        synchronized (this) {
            requests.add(request);
            pushes.add(push);
        }
        byte[] answer = ("{\"transId\":\"" + transId + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(202, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
