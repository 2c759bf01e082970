// Stand-in for the Google Drive v3 server: keeps the files and folders a Drive client creates, on 127.0.0.1.
package drive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveStandIn {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final long QUOTA_LIMIT = 15L * 1024 * 1024 * 1024;
    private static final Pattern CLAUSE = Pattern.compile(
            "\\s*(?:'((?:[^'\\\\]|\\\\.)*)' in parents|(\\w+)\\s*(=|!=| contains )\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(true|false)))\\s*");

    private final HttpServer server;
    private final Map<String, JsonObject> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, JsonObject> uploadMetadata = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> uploadBytes = new HashMap<>();
    /** Order of last modification, which orderBy=modifiedTime sorts on. */
    private final Map<String, Long> modified = new HashMap<>();
    private long sequence;

    public DriveStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                sendError(exchange, 400, String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** The root URL to hand to Drive.Builder#setRootUrl. */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JsonObject> getFiles() {
        return new ArrayList<>(files.values());
    }

    public synchronized byte[] getContent(String fileId) {
        return contents.get(fileId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
            sendError(exchange, 401, "Invalid Credentials");
            return;
        }
        String method = exchange.getRequestMethod();
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null)
            method = override;
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();

        if (path.equals("/drive/v3/about")) {
            long usage = contents.values().stream().mapToLong(b -> b.length).sum();
            JsonObject quota = new JsonObject();
            quota.addProperty("limit", String.valueOf(QUOTA_LIMIT));
            quota.addProperty("usage", String.valueOf(usage));
            JsonObject about = new JsonObject();
            about.add("storageQuota", quota);
            send(exchange, 200, about.toString());
        } else if (path.equals("/upload/drive/v3/files")) {
            upload(exchange, method, query, body);
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            send(exchange, 200, create(parseJson(body), null).toString());
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            list(exchange, query);
        } else if (path.startsWith("/drive/v3/files/")) {
            String id = path.substring("/drive/v3/files/".length());
            JsonObject file = files.get(id);
            if (file == null) {
                sendError(exchange, 404, "File not found: " + id);
            } else if (method.equals("DELETE")) {
                delete(id);
                exchange.sendResponseHeaders(204, -1);
            } else if (method.equals("PATCH")) {
                update(file, parseJson(body));
                send(exchange, 200, file.toString());
            } else if ("media".equals(query.get("alt"))) {
                byte[] content = contents.get(id);
                exchange.getResponseHeaders().set("Content-Type", file.get("mimeType").getAsString());
                exchange.sendResponseHeaders(200, content == null || content.length == 0 ? -1 : content.length);
                if (content != null && content.length > 0)
                    exchange.getResponseBody().write(content);
            } else {
                send(exchange, 200, file.toString());
            }
        } else {
            sendError(exchange, 404, "Not Found");
        }
    }

    private void upload(HttpExchange exchange, String method, Map<String, String> query, byte[] body) throws IOException {
        String type = query.getOrDefault("uploadType", "media");
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type.equals("media")) {
            JsonObject metadata = new JsonObject();
            metadata.addProperty("mimeType", contentType);
            send(exchange, 200, create(metadata, body).toString());
        } else if (type.equals("multipart")) {
            String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            List<byte[]> parts = splitMultipart(body, boundary);
            JsonObject metadata = parseJson(partBody(parts.get(0)));
            if (!metadata.has("mimeType"))
                metadata.addProperty("mimeType", partHeader(parts.get(1), "content-type"));
            send(exchange, 200, create(metadata, partBody(parts.get(1))).toString());
        } else if (method.equals("POST")) {
            String uploadId = UUID.randomUUID().toString();
            JsonObject metadata = body.length == 0 ? new JsonObject() : parseJson(body);
            String mediaType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
            if (!metadata.has("mimeType") && mediaType != null)
                metadata.addProperty("mimeType", mediaType);
            uploadMetadata.put(uploadId, metadata);
            uploadBytes.put(uploadId, new ByteArrayOutputStream());
            exchange.getResponseHeaders().set("Location",
                    getRootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            exchange.sendResponseHeaders(200, -1);
        } else {
            String uploadId = query.get("upload_id");
            ByteArrayOutputStream received = uploadBytes.get(uploadId);
            if (received == null) {
                sendError(exchange, 404, "No upload session");
                return;
            }
            received.write(body);
            String range = exchange.getRequestHeaders().getFirst("Content-Range");
            String total = range == null ? "*" : range.substring(range.indexOf('/') + 1);
            if (total.equals("*") || received.size() < Long.parseLong(total)) {
                if (received.size() > 0)
                    exchange.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
                exchange.sendResponseHeaders(308, -1);
                return;
            }
            uploadBytes.remove(uploadId);
            send(exchange, 200, create(uploadMetadata.remove(uploadId), received.toByteArray()).toString());
        }
    }

    private JsonObject create(JsonObject metadata, byte[] content) {
        JsonObject file = new JsonObject();
        String id = UUID.randomUUID().toString().replace("-", "");
        String now = Instant.now().toString();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id);
        file.addProperty("name", metadata.has("name") ? metadata.get("name").getAsString() : "Untitled");
        file.addProperty("mimeType", metadata.has("mimeType") ? metadata.get("mimeType").getAsString() : "application/octet-stream");
        file.add("parents", metadata.has("parents") ? metadata.get("parents") : new JsonArray());
        file.add("appProperties", metadata.has("appProperties") ? metadata.get("appProperties") : new JsonObject());
        file.addProperty("createdTime", now);
        file.addProperty("modifiedTime", now);
        file.addProperty("version", "1");
        modified.put(id, ++sequence);
        if (!FOLDER.equals(file.get("mimeType").getAsString())) {
            byte[] bytes = content == null ? new byte[0] : content;
            contents.put(id, bytes);
            file.addProperty("originalFilename", file.get("name").getAsString());
            file.addProperty("size", String.valueOf(bytes.length));
            file.addProperty("md5Checksum", md5(bytes));
        }
        files.put(id, file);
        return file;
    }

    private void update(JsonObject file, JsonObject changes) {
        if (changes.has("name"))
            file.add("name", changes.get("name"));
        if (changes.has("appProperties")) {
            JsonObject props = file.getAsJsonObject("appProperties");
            for (Map.Entry<String, JsonElement> e : changes.getAsJsonObject("appProperties").entrySet()) {
                if (e.getValue().isJsonNull())
                    props.remove(e.getKey());
                else
                    props.add(e.getKey(), e.getValue());
            }
        }
        file.addProperty("modifiedTime", Instant.now().toString());
        file.addProperty("version", String.valueOf(file.get("version").getAsLong() + 1));
        modified.put(file.get("id").getAsString(), ++sequence);
    }

    private void delete(String id) {
        files.remove(id);
        contents.remove(id);
        modified.remove(id);
        List<String> children = new ArrayList<>();
        for (JsonObject f : files.values())
            if (f.getAsJsonArray("parents").contains(new JsonPrimitive(id)))
                children.add(f.get("id").getAsString());
        for (String child : children)
            delete(child);
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        Predicate<JsonObject> filter = parseQ(query.getOrDefault("q", ""));
        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject f : files.values())
            if (filter.test(f))
                matches.add(f);
        Comparator<JsonObject> bySequence = Comparator.comparingLong(f -> modified.get(f.get("id").getAsString()));
        String orderBy = query.getOrDefault("orderBy", "");
        if (orderBy.startsWith("modifiedTime"))
            matches.sort(orderBy.endsWith("desc") ? bySequence.reversed() : bySequence);
        else if (orderBy.startsWith("name"))
            matches.sort(Comparator.comparing(f -> f.get("name").getAsString()));
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int size = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        int end = Math.min(matches.size(), start + size);
        JsonArray page = new JsonArray();
        for (JsonObject f : matches.subList(Math.min(start, end), end))
            page.add(f);
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        if (end < matches.size())
            result.addProperty("nextPageToken", String.valueOf(end));
        result.add("files", page);
        send(exchange, 200, result.toString());
    }

    /** Parses the q forms "'id' in parents", "field='v'", "field!='v'", "field contains 'v'" and "trashed=false" joined by "and". */
    private static Predicate<JsonObject> parseQ(String q) {
        Predicate<JsonObject> result = f -> true;
        if (q.trim().isEmpty())
            return result;
        Matcher m = CLAUSE.matcher(q);
        int pos = 0;
        while (true) {
            if (!m.find(pos) || m.start() != pos)
                throw new IllegalArgumentException("Invalid Value: q=" + q);
            Predicate<JsonObject> clause;
            if (m.group(1) != null) {
                String parent = unescape(m.group(1));
                clause = f -> {
                    for (JsonElement p : f.getAsJsonArray("parents"))
                        if (p.getAsString().equals(parent))
                            return true;
                    return false;
                };
            } else if (m.group(2).equals("trashed")) {
                // nothing is ever trashed here
                clause = "true".equals(m.group(5)) ? f -> false : f -> true;
            } else {
                String field = m.group(2), op = m.group(3).trim();
                String value = m.group(4) != null ? unescape(m.group(4)) : m.group(5);
                clause = f -> {
                    String actual = f.has(field) ? f.get(field).getAsString() : "";
                    if (op.equals("contains"))
                        return field.equals("name") ? actual.startsWith(value) : actual.contains(value);
                    return op.equals("=") == actual.equals(value);
                };
            }
            result = result.and(clause);
            pos = m.end();
            if (pos == q.length())
                return result;
            if (!q.startsWith("and", pos))
                throw new IllegalArgumentException("Invalid Value: q=" + q);
            pos += 3;
        }
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return query;
    }

    private static JsonObject parseJson(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static List<byte[]> splitMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        List<byte[]> parts = new ArrayList<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (body.length >= partStart + 2 && body[partStart] == '-' && body[partStart + 1] == '-')
                break;
            partStart += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, partStart);
            if (next < 0)
                break;
            int partEnd = next >= 2 && body[next - 2] == '\r' ? next - 2 : next;
            byte[] part = new byte[partEnd - partStart];
            System.arraycopy(body, partStart, part, 0, part.length);
            parts.add(part);
            start = next;
        }
        return parts;
    }

    private static String partHeader(byte[] part, String name) {
        String head = new String(part, 0, headerEnd(part), StandardCharsets.ISO_8859_1);
        for (String line : head.split("\r\n"))
            if (line.toLowerCase().startsWith(name + ":"))
                return line.substring(name.length() + 1).trim();
        return null;
    }

    private static byte[] partBody(byte[] part) {
        int from = headerEnd(part) + 4;
        byte[] content = new byte[Math.max(0, part.length - from)];
        System.arraycopy(part, Math.min(from, part.length), content, 0, content.length);
        return content;
    }

    private static int headerEnd(byte[] part) {
        int end = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), 0);
        return end < 0 ? part.length : end;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(exchange, status, body.toString());
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
