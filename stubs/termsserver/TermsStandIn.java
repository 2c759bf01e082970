// Stand-in for the carrier's terms and conditions page: serves the text and version a test publishes (version as the ETag), on 127.0.0.1.
package termsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TermsStandIn {
    private final HttpServer server;
    private volatile String text;
    private volatile String version;

    public TermsStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/terms", this::handle);
        server.start();
    }

    /** The URL the remote config's terms_url takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/terms";
    }

    /** Puts up these terms under this version; until then the page is not found. */
    public void publish(String text, String version) {
        this.text = text;
        this.version = version;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (text == null || !("GET".equals(method) || "HEAD".equals(method))) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.getResponseHeaders().set("ETag", "\"" + version + "\"");
            if ("HEAD".equals(method)) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }
}
