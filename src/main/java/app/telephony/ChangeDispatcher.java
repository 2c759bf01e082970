/*
 * Fans each ChangeListener callback out to every listener in a HashSet, holding one lock that
 * addListener and removeListener also take, so the set cannot change from another thread during a
 * dispatch. Listeners are called while that lock is held and in no fixed order; adding the same
 * listener twice has no effect.
 */
package app.telephony;

import app.audio2.AudioSwitchHelper.AudioRoute;

import java.util.HashSet;
import java.util.Set;

public class ChangeDispatcher implements ChangeListener {
    private final Object lock = new Object();
    /**
     * Membership uses the listeners' equals and hashCode, so removeListener needs the same or an
     * equal instance.
     */
    private final Set<ChangeListener> listeners = new HashSet<>();

    @Override
    public void onEnabledChanged(boolean enabled) {
        synchronized (this.lock) {
            for (ChangeListener listener : this.listeners) {
                listener.onEnabledChanged(enabled);
            }
        }
    }

    @Override
    public void onResult(AudioRoute route, boolean success) {
        synchronized (this.lock) {
            for (ChangeListener listener : this.listeners) {
                listener.onResult(route, success);
            }
        }
    }

    @Override
    public void onCountChanged(int count) {
        synchronized (this.lock) {
            for (ChangeListener listener : this.listeners) {
                listener.onCountChanged(count);
            }
        }
    }

    @Override
    public void onUpdate(int type, int index, int error, int arg3) {
        synchronized (this.lock) {
            for (ChangeListener listener : this.listeners) {
                listener.onUpdate(type, index, error, arg3);
            }
        }
    }

    public void addListener(ChangeListener listener) {
        synchronized (this.lock) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(ChangeListener listener) {
        synchronized (this.lock) {
            this.listeners.remove(listener);
        }
    }
}
