// Stand-in for a carrier's OMTP IMAP server (not to be had): one mailbox, LOGIN, the OMTP PIN change (XCHANGE_TUI_PWD) and the voicemail language (XCHANGE_VM_LANG), on 127.0.0.1.
package carrierimap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class OmtpImapStandIn {
    private final ServerSocket server;
    private final String user;
    private final String password;
    private volatile String pin;
    private volatile int language;

    public OmtpImapStandIn(String user, String password, String pin) throws IOException {
        this.user = user;
        this.password = password;
        this.pin = pin;
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException ignored) {
                }
            }
        }, "omtp-imap");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The mailbox's voicemail PIN, as the last PIN change left it. */
    public String getPin() {
        return pin;
    }

    /** The mailbox's voicemail language, as the last language change set it (0 before any). */
    public int getLanguage() {
        return language;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.US_ASCII);
        out.print("* OK IMAP4rev1 ready\r\n");
        out.flush();
        boolean loggedIn = false;
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.split(" ");
            String tag = words[0];
            String command = words.length > 1 ? words[1].toUpperCase() : "";
            String reply;
            if (command.equals("CAPABILITY")) {
                out.print("* CAPABILITY IMAP4rev1\r\n");
                reply = "OK CAPABILITY completed";
            } else if (command.equals("NOOP")) {
                reply = "OK NOOP completed";
            } else if (command.equals("LOGIN") && words.length == 4) {
                loggedIn = unquote(words[2]).equals(user) && unquote(words[3]).equals(password);
                reply = loggedIn ? "OK LOGIN completed" : "NO LOGIN failed";
            } else if (command.equals("LOGOUT")) {
                out.print("* BYE logging out\r\n" + tag + " OK LOGOUT completed\r\n");
                out.flush();
                return;
            } else if (command.equals("XCHANGE_TUI_PWD") && loggedIn && words.length == 4
                    && words[2].startsWith("PWD=") && words[3].equals("OLD_PWD=" + pin)) {
                pin = words[2].substring(4);
                reply = "OK XCHANGE_TUI_PWD completed";
            } else if (command.equals("XCHANGE_TUI_PWD") && loggedIn) {
                reply = "NO password change refused";
            } else if (command.equals("XCHANGE_VM_LANG") && loggedIn && words.length == 3 && words[2].matches("LANG=\\d+")) {
                language = Integer.parseInt(words[2].substring(5));
                reply = "OK XCHANGE_VM_LANG completed";
            } else {
                reply = "BAD " + command + " not served";
            }
            out.print(tag + " " + reply + "\r\n");
            out.flush();
        }
    }

    private static String unquote(String word) {
        return word.length() > 1 && word.startsWith("\"") && word.endsWith("\"") ? word.substring(1, word.length() - 1) : word;
    }
}
