// Stand-in for the carrier's MM1 voicemail server on 127.0.0.1: keeps voicemails per number and serves them as M-Retrieve.conf PDUs, takes the PDUs the app posts (M-Send.req, activation, M-NotifyResp.ind), and queues the signed push SMS it would send to the number.
package mm1server;

import app.mms.MmsPduEncoder;
import app.mms.ResponseTypes.ConfigResponse;
import app.mms.ResponseTypes.RangeInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import media.format.MimeTypes;
import push.PushMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Mm1StandIn {
    private final HttpServer server;
    private final Map<String, byte[]> held = new ConcurrentHashMap<>();
    private final Map<String, List<String>> outgoingSms = new ConcurrentHashMap<>();
    private final List<byte[]> posted = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextId = new AtomicInteger(0x4d00);

    public Mm1StandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The locator URL the app's MM1 setting takes. */
    public String locatorUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mm1/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Deposits a voicemail for the number and queues the MMS push announcing it; returns its transaction id. */
    public String deposit(String mdn, String caller, String mimeType, byte[] audio) {
        String transactionId = Integer.toHexString(nextId.incrementAndGet());
        held.put(mdn + "/" + transactionId, retrieveConf(transactionId, caller, mimeType, audio));
        announce(mdn, transactionId);
        return transactionId;
    }

    /**
     * Queues the push again for each voicemail still held for the number (its national digits) that is not among the
     * names the app fetched voicemails by (as in its GET, "type.id").
     */
    public void announceAgain(String number, List<String> listed) {
        List<String> fetched = new ArrayList<>();
        for (String name : listed) {
            fetched.add(name.substring(name.indexOf('.') + 1));
        }
        for (String key : held.keySet()) {
            String mdn = key.substring(0, key.indexOf('/'));
            String transactionId = key.substring(key.indexOf('/') + 1);
            if (mdn.endsWith(number) && !fetched.contains(transactionId)) {
                announce(mdn, transactionId);
            }
        }
    }

    private void announce(String mdn, String transactionId) {
        queueSms(mdn, "New voice message", "MMS",
                "N," + transactionId + "," + Long.toHexString(System.currentTimeMillis() / 1000L) + ",V");
    }

    /** Queues the carrier's configuration push SMS (app id CFG) that sets a string setting for the number. */
    public void configure(String mdn, int configId, String value) {
        queueSms(mdn, "Settings", "CFG", String.format("s%x.0=%02x%s", configId, value.length(), value));
    }

    /** The push SMS texts sent to the number so far, taken off the queue. */
    public List<String> takeSms(String mdn) {
        List<String> texts = outgoingSms.remove(mdn);
        return texts == null ? new ArrayList<>() : texts;
    }

    /** The PDUs the app posted, of one X-Mms-Message-Type. */
    public List<byte[]> posted(int messageType) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] pdu : posted) {
            if (pdu.length > 1 && (pdu[1] & 0xff) == messageType) {
                out.add(pdu);
            }
        }
        return out;
    }

    /** Whether a voicemail is still held (not yet acknowledged) for the number. */
    public boolean holds(String mdn, String transactionId) {
        return held.containsKey(mdn + "/" + transactionId);
    }

    private void queueSms(String mdn, String text, String appId, String payload) {
        int length = 17 + 20 + payload.length();
        outgoingSms.computeIfAbsent(mdn, k -> new CopyOnWriteArrayList<>())
                .add(new PushMessage(text, appId, payload).sign(mdn, length, false));
    }

    private byte[] retrieveConf(String transactionId, String caller, String mimeType, byte[] audio) {
        ConfigResponse headers = new ConfigResponse();
        headers.transactionId = transactionId;
        headers.from = caller;
        headers.date = (int) (System.currentTimeMillis() / 1000L);
        RangeInfo part = new RangeInfo();
        part.contentType = MimeTypes.toMimeCode(mimeType);
        part.size = audio.length;
        Writer writer = new Writer();
        writer.initBuffer(new byte[1024], 1024);
        writer.putWellKnownPair(0x8C, 0x84);
        writer.putTextField(0x98, transactionId);
        writer.putMmsVersion();
        writer.putTextField(0x8B, "msg-" + transactionId);
        writer.putByteAndLong(0x85, headers.date);
        writer.putToAddress(caller);
        writer.putWellKnownPair(0x84, 0xA3);
        writer.putUintVarValue(1);
        writer.putEntry(part);
        return writer.withData(audio);
    }

    private byte[] sendConf(String transactionId) {
        Writer writer = new Writer();
        writer.initBuffer(new byte[256], 256);
        writer.putWellKnownPair(0x8C, 0x81);
        writer.putTextField(0x98, transactionId);
        writer.putMmsVersion();
        writer.putWellKnownPair(0x92, 0x80);
        writer.putTextField(0x8B, "sent-" + transactionId);
        return writer.withData(new byte[0]);
    }

    /** The text of a header that a posted PDU carries, or null. */
    private static String text(byte[] pdu, int header) {
        for (int i = 2; i < pdu.length - 1; i++) {
            if ((pdu[i] & 0xff) == header) {
                int end = i + 1;
                while (end < pdu.length && pdu[end] != 0) {
                    end++;
                }
                return new String(pdu, i + 1, end - i - 1, StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String mdn = exchange.getRequestHeaders().getFirst("MDN");
            byte[] reply = null;
            int status = 200;
            if ("GET".equals(exchange.getRequestMethod())) {
                String path = exchange.getRequestURI().getPath();
                String name = path.substring(path.lastIndexOf('/') + 1);
                reply = held.get(mdn + "/" + name.substring(name.indexOf('.') + 1));
                status = reply == null ? 404 : 200;
            } else {
                byte[] pdu;
                try (InputStream in = exchange.getRequestBody()) {
                    pdu = in.readAllBytes();
                }
                posted.add(pdu);
                int type = pdu.length > 1 ? pdu[1] & 0xff : 0;
                String transactionId = text(pdu, 0x98);
                if (type == 0x80) {
                    reply = sendConf(transactionId);
                    if (new String(pdu, StandardCharsets.ISO_8859_1).contains("activate@")) {
                        queueSms(mdn, "Voicemail activated", "CFG", "v320c.0=0");
                    }
                } else if (type == 0x83 || type == 0x85) {
                    held.remove(mdn + "/" + transactionId);
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.wap.mms-message");
            exchange.sendResponseHeaders(status, reply == null ? -1 : reply.length);
            if (reply != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** The app's encoder, writing into a buffer of its own, then followed by the part data. */
    private static class Writer extends MmsPduEncoder {
        byte[] withData(byte[] data) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(buffer, 0, position);
            out.write(data, 0, data.length);
            return out.toByteArray();
        }
    }
}
