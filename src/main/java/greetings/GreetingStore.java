package greetings;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.log2.VvmLog;
import greeting.VoicemailInfo;
import request.RequestHelper;

/**
 * The greetings of the mailbox as the last fetch from the server listed them, kept in the
 * greeting folder beside their audio files so that the list survives a restart.
 */
public class GreetingStore {

    private static final String LIST_FILE = "greetings.json";

    private final Context context;
    private final File dir;
    private List<VoicemailInfo> greetings;

    public GreetingStore(Context context, RequestHelper requestHelper) {
        this.context = context;
        this.dir = requestHelper.getGreetingDir();
    }

    public synchronized List<VoicemailInfo> getGreetings() {
        if (greetings == null) {
            greetings = load();
        }
        return new ArrayList<>(greetings);
    }

    public synchronized VoicemailInfo getGreeting(String uid) {
        for (VoicemailInfo greeting : getGreetings()) {
            if (greeting.getUid().equals(uid)) {
                return greeting;
            }
        }
        return null;
    }

    /** Keeps the list of a fetch from the server in place of the previous one. */
    public synchronized void setGreetings(List<VoicemailInfo> fetched) {
        greetings = new ArrayList<>(fetched);
        JSONArray array = new JSONArray();
        try {
            for (VoicemailInfo greeting : fetched) {
                array.put(new JSONObject().put("uid", greeting.getUid())
                        .put("subject", greeting.getSubject()).put("type", greeting.getType())
                        .put("active", greeting.isActive()).put("path", greeting.getFilePath()));
            }
            try (OutputStream out = new FileOutputStream(new File(dir, LIST_FILE))) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IOException e) {
            VvmLog.error("Cannot keep the greeting list: %s", e);
        }
    }

    private List<VoicemailInfo> load() {
        File file = new File(dir, LIST_FILE);
        if (!file.exists()) {
            return Collections.emptyList();
        }
        List<VoicemailInfo> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                list.add(new VoicemailInfo(null, o.getString("uid"), o.optString("subject", null),
                        o.optString("type", null), o.optBoolean("active"), o.optString("path", null)));
            }
        } catch (JSONException | IOException e) {
            VvmLog.error("Cannot read the greeting list: %s", e);
        }
        return list;
    }

    /**
     * The local audio file of a greeting. A recorded greeting names its file relative to the
     * app's files folder, where the recorder writes it.
     */
    public String getGreetingFilePath(VoicemailInfo greeting) {
        String path = greeting.getFilePath();
        if (path == null) {
            return new File(dir, greeting.getUid() + ".amr").getPath();
        }
        File file = new File(path);
        return file.isAbsolute() ? path : new File(context.getFilesDir(), path).getPath();
    }
}
