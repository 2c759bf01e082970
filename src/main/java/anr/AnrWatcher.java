package anr;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Simple ANR detection helper thread. Once started it continuously posts a
 * tick runnable on the main (UI) thread for a checking interval and in case
 * the runnable doesn't execute during the interval it passes the control
 * over to the listener
 */
public class AnrWatcher extends Thread {

  /**
   * Anr action listener
   */
  private AnrListener listener = null;

  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Tick count, incremented on the main thread.
   */
  private volatile int tickCount = 0;

  /**
   * Reports at most once. The loop ends after the first missed tick or on interrupt, and an
   * interrupted sleep never reports.
   */
  @Override
  public void run() {
    setName("SM_ANRWatcher");
    boolean exit = false;
    while(!isInterrupted() && !exit) {
      int curTick = tickCount;
      handler.post(tickTask);
      try {
        // Delay and detect ANR timeout. It is reported if tick count is
        // not changed. Otherwise skip action.
        Thread.sleep(5000);
      }
      catch (InterruptedException ex) {
        Log.w("SM_ANRWatcher", "Interrupted: " + ex.getMessage());
        exit = true;
      }
      // The main thread did not run the tick posted 5 s ago. The watcher stops here even when no
      // listener is set.
      if((tickCount == curTick) && !exit) {
        if(null != listener) {
          AnrError error = AnrError.create();
          listener.onAnr(error);
        }
        exit = true;
      }
    }
  }

  /**
   * Set listener and return watcher.
   * @param listener listener to set
   * @return ANR watcher object
   */
  public AnrWatcher setListener(AnrListener listener) {
    this.listener = listener;
    return this;
  }

  /**
   * ANR listener interface.
   */
  public interface AnrListener {
    /**
     * On ANR action.
     * @param error the main thread stack when the tick was missed
     */
    void onAnr(AnrError error);
  }

  /**
   * Tick task run on the main thread.
   */
  private final Runnable tickTask = new Runnable() {
    @Override
    public void run() {
      // The modulo keeps the counter non-negative: MAX_VALUE - 1 wraps to 0 instead of
      // overflowing. Only the main thread writes it, so no increment is lost.
      tickCount = (tickCount + 1) % Integer.MAX_VALUE;
    }
  };
}
