package backgesture;

import android.os.Build;
import android.view.View;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.BackEventCompat;

/**
 * On API 33 and later registers the callback with the view's back dispatcher; below 33 every
 * method does nothing.
 */
public final class BackCallbackHelper {

  /**
   * Callback priority used when registering as an overlay callback.
   */
  private static final int PRIORITY_OVERLAY = 1000000;
  /*
   * Receiver of the back events.
   */
  private final BackCallback callback;

  /*
   * UI entry point that is receiving back input.
   */
  private final View view;

  /* API specific registration of the callback, or null where it is not supported. */
  private final BackCallbackImpl impl = createImpl();

  /* Passed in constructor to initialize callback and backview objects. */
  public BackCallbackHelper(final BackCallback callback, final View view) {
    this.callback = callback;
    this.view = view;
  }

  /* Convenience constructor to pass in the same object as callback and backview. */
  public <T extends View & BackCallback> BackCallbackHelper(final T view) {
    this(view, view);
  }

  private static BackCallbackImpl createImpl() {
    final var apiVersion = Build.VERSION.SDK_INT;
    // API 34 and later also forward start, progress and cancel; API 33 forwards only the final
    // invoke.
    if (apiVersion >= 34) {
      return new Api34Impl();
    } else if (apiVersion >= 33) {
      return new Api33Impl();
    }
    return null;
  }

  private void setRegistered(final boolean registered) {
    if (impl != null) {
      impl.register(callback, view, registered);
    }
  }

  /* Whether the callback is supported based on the current API level. */
  public boolean isSupported() {
    return impl != null;
  }

  public void cancelBack() {
    // Registers at default priority; register returns early when already registered, so the
    // priority changes only after unregister().
    setRegistered(false);
  }

  public void commitBack() {
    // Registers at overlay priority under the same early-return rule.
    setRegistered(true);
  }

  /**
   * Unregisters the callback from the view's back dispatcher, if the view has one.
   */
  public void unregister() {
    if (impl != null) {
      impl.unregister(view);
    }
  }

  private interface BackCallbackImpl {
    void register(
        final BackCallback callback,
        final View view,
        final boolean enabled
    );

    void unregister(final View view);
  }

  private static class Api33Impl implements BackCallbackImpl {

    private OnBackInvokedCallback callback;

    Api33Impl() {
    }

    @Override
    public void register(
        final BackCallback backCallback,
        final View view,
        final boolean enabled
    ) {
      // Registration happens once; it cannot happen again until unregister clears the field.
      if (!(callback == null)) {
        return;
      }
      final var findOnBackInvokedDispatcher = view.findOnBackInvokedDispatcher();
      // No dispatcher is reachable while the view is detached; nothing is stored, so a later call
      // can try again.
      if (findOnBackInvokedDispatcher == null) {
        return;
      }
      // The field is assigned before the dispatcher gets the callback, so isRegistered() is
      // already true when events arrive.
      findOnBackInvokedDispatcher.registerOnBackInvokedCallback(
          enabled ? PRIORITY_OVERLAY : OnBackInvokedDispatcher.PRIORITY_DEFAULT,
          callback = createCallback(backCallback)
      );
    }

    @Override
    public void unregister(final View view) {
      final var findOnBackInvokedDispatcher = view.findOnBackInvokedDispatcher();
      // Without a dispatcher the field stays set, and later register calls keep returning early.
      if (findOnBackInvokedDispatcher == null) {
        return;
      }
      findOnBackInvokedDispatcher.unregisterOnBackInvokedCallback(callback);
      // Clearing the field lets register run again and makes the API 34 callbacks drop late
      // events.
      callback = null;
    }

    OnBackInvokedCallback createCallback(final BackCallback backCallback) {
      return backCallback::onInvoked;
    }

    boolean isRegistered() {
      return !(callback == null);
    }
  }

  private static class Api34Impl extends Api33Impl {

    private Api34Impl() {
    }

    @Override
    OnBackInvokedCallback createCallback(final BackCallback backCallback) {
      return new OnBackAnimationCallback() {  // android.window.OnBackAnimationCallback

        @Override
        public void onBackCancelled() {
          // Events that arrive after unregister are dropped; onBackInvoked is the only one not
          // guarded.
          if (!(isRegistered())) {
            return;
          }
          backCallback.onCancelled();
        }

        @Override
        public void onBackInvoked() {
          backCallback.onInvoked();
        }

        @Override
        public void onBackProgressed(final BackEvent backEvent) {
          if (!(isRegistered())) {
            return;
          }
          backCallback.onProgressed(new BackEventCompat(backEvent));
        }

        @Override
        public void onBackStarted(final BackEvent backEvent) {
          if (!(isRegistered())) {
            return;
          }
          backCallback.onStarted(new BackEventCompat(backEvent));
        }
      };
    }
  }
}
