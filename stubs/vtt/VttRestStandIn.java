// Stand-in for the carrier's transcription (Vtt/SMF) REST server on 127.0.0.1: plans with their languages, preferences and subscription kept per number; a subscribe answers unpaid, an unsubscribe ends the plan; a resync has the carrier's MM1 server announce again the voicemails it holds that the app does not list.
package vtt;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import mm1server.Mm1StandIn;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VttRestStandIn {
    /** Subscription status codes the client reads: 1 active, 7 inactive. */
    public static final int ACTIVE = 1;
    public static final int INACTIVE = 7;

    private final HttpServer server;
    private final List<String[]> plans = new ArrayList<>();
    private final List<String[]> languages = new ArrayList<>();
    private final Map<String, Map<String, String>> preferences = new HashMap<>();
    private final Map<String, Integer> paidPlan = new HashMap<>();
    private final Map<String, Integer> activePlan = new HashMap<>();
    private final Map<String, Integer> requestedPlan = new HashMap<>();
    private final Map<String, List<String>> calls = new HashMap<>();
    private final Map<String, Map<String, String>> lastForm = new HashMap<>();
    private final Mm1StandIn mailboxes;

    public VttRestStandIn() throws IOException {
        this(null);
    }

    /** The REST server beside the carrier's MM1 server, which keeps the numbers' voicemails. */
    public VttRestStandIn(Mm1StandIn mailboxes) throws IOException {
        this.mailboxes = mailboxes;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base the app's REST locator setting points at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/vtt/";
    }

    /** A plan the server offers to every number; its type is 0 for a free trial, 1 monthly, 2 a value plan. */
    public synchronized void offerPlan(int code, int type, String name, String price, String description) {
        plans.add(new String[] {String.valueOf(code), name, price, description, String.valueOf(type)});
    }

    /** A transcription language the plans support, sent with the plans. */
    public synchronized void offerLanguage(String code, String label, String spanishLabel) {
        languages.add(new String[] {code, label, spanishLabel});
    }

    /** Only a test's own call marks a plan as paid for a number; a subscribe to it then becomes active. */
    public synchronized void setPaid(String number, int planCode) {
        paidPlan.put(number, planCode);
    }

    /** The calls a number made, as "<name>" in order. */
    public synchronized List<String> calls(String number) {
        return new ArrayList<>(calls.getOrDefault(number, new ArrayList<>()));
    }

    /** The form fields of the number's last post of that call, or null. */
    public synchronized Map<String, String> form(String number, String call) {
        return lastForm.get(number + "/" + call);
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
        String call = path[1];
        boolean post = "POST".equals(exchange.getRequestMethod());
        String xml;
        synchronized (this) {
            calls.computeIfAbsent(number, n -> new ArrayList<>()).add(call);
            if (post) {
                lastForm.put(number + "/" + call, form(body));
            }
            switch (call) {
                case "plans":
                    xml = plansXml();
                    break;
                case "preferences":
                    Map<String, String> prefs = preferences.computeIfAbsent(number, n -> new HashMap<>());
                    if (post) {
                        prefs.putAll(form(body));
                    }
                    xml = preferencesXml(prefs);
                    break;
                case "subscription":
                    xml = subscriptionXml(number);
                    break;
                case "subscribe":
                    int code = Integer.parseInt(form(body).getOrDefault("planCode", "0"));
                    requestedPlan.put(number, code);
                    if (paidPlan.containsKey(number) && paidPlan.get(number) == code) {
                        activePlan.put(number, code);
                    }
                    xml = subscriptionXml(number);
                    break;
                case "unsubscribe":
                    activePlan.remove(number);
                    xml = subscriptionXml(number);
                    break;
                case "consent":
                    xml = "";
                    break;
                case "resync":
                    // {"objectIdList": [...]}: the voicemails the app holds; the mailbox's others are pushed again
                    List<String> listed = new ArrayList<>();
                    for (JsonElement id : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("objectIdList")) {
                        listed.add(id.getAsString());
                    }
                    if (mailboxes != null) {
                        mailboxes.announceAgain(number, listed);
                    }
                    xml = "";
                    break;
                default:
                    send(exchange, 404, "");
                    return;
            }
        }
        send(exchange, 200, xml);
    }

    private String plansXml() {
        StringBuilder xml = new StringBuilder("<SubscriptionDetails><Plans>");
        for (String[] plan : plans) {
            xml.append(planXml(plan));
        }
        xml.append("</Plans><SupportedLanguages>");
        for (String[] language : languages) {
            xml.append("<Language><Code>").append(esc(language[0])).append("</Code><Label>").append(esc(language[1]))
                    .append("</Label><Label-es>").append(esc(language[2])).append("</Label-es></Language>");
        }
        return xml.append("</SupportedLanguages></SubscriptionDetails>").toString();
    }

    private static String planXml(String[] plan) {
        return "<Plan><PlanCode>" + plan[0] + "</PlanCode><PlanName>" + esc(plan[1]) + "</PlanName><Price>" + esc(plan[2])
                + "</Price><PlanType>" + plan[4] + "</PlanType><Duration>30</Duration><Description>" + esc(plan[3]) + "</Description></Plan>";
    }

    private static String preferencesXml(Map<String, String> prefs) {
        return "<Preferences><ArchiveMode>" + prefs.getOrDefault("archiveMode", "0") + "</ArchiveMode><ArchiveEmail>"
                + esc(prefs.getOrDefault("email", "")) + "</ArchiveEmail><FromName>" + esc(prefs.getOrDefault("fromName", ""))
                + "</FromName><Lang>" + esc(prefs.getOrDefault("lang", "en")) + "</Lang><RetrialStatus>1</RetrialStatus><SmsForward>"
                + prefs.getOrDefault("smsForward", "0") + "</SmsForward></Preferences>";
    }

    /** The subscription always names its plan: the one last asked for (code 0 if none), active only when paid. */
    private String subscriptionXml(String number) {
        String plan = String.valueOf(requestedPlan.getOrDefault(number, 0));
        String[] named = {plan, "", "", "", "1"};
        for (String[] offered : plans) {
            if (offered[0].equals(plan)) {
                named = offered;
            }
        }
        return "<Subscription><Status>" + (activePlan.containsKey(number) ? ACTIVE : INACTIVE)
                + "</Status><Expiration>0</Expiration>" + planXml(named) + "</Subscription>";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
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
