package request;

import android.content.Context;

import java.io.File;

/**
 * Where the voicemail requests keep the greeting files that they fetch.
 */
public class RequestHelper {

    private final Context context;

    public RequestHelper(Context context) {
        this.context = context;
    }

    public File getGreetingDir() {
        File dir = new File(context.getFilesDir(), "greetings");
        dir.mkdirs();
        return dir;
    }
}
