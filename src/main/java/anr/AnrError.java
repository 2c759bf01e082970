package anr;

import android.os.Looper;

/**
 * Raised by AnrWatcher when the main thread missed a tick; carries the main thread's stack at
 * that moment.
 */
public class AnrError extends Error {

    private AnrError(String message, StackTraceElement[] mainStack) {
        super(message);
        setStackTrace(mainStack);
    }

    public static AnrError create() {
        Thread mainThread = Looper.getMainLooper().getThread();
        return new AnrError("Application Not Responding: " + mainThread.getName() + " blocked",
                mainThread.getStackTrace());
    }
}
