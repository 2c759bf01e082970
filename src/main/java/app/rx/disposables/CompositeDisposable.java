package app.rx.disposables;

import java.util.ArrayList;
import java.util.List;

import containers.DisposableStore;
import exceptions.ExceptionChecks;
import exceptions.MultipleErrorsException;
import util.ObjectSet;
import util.ThrowableWrapper;
import validation.Checks;

/**
 * Group of {@code Disposable} objects that can be disposed together and
 * provides ways to remove previously added Disposables from this container.
 * 
 * 
 */
public final class CompositeDisposable implements Disposable, DisposableStore {

    ObjectSet<Disposable> observers;

    volatile boolean disposed;

    /**
     * Add a disposable to this container or dispose it if the container has been
     * disposed.
     * 
     * @param d
     *            the disposable, not null
     * @return true if successful, false if this container has been disposed
     */
    @Override
    public boolean add(Disposable d) {
        Checks.requireNonNull(d, "d is null");
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    ObjectSet<Disposable> set = observers;
                    if (set == null) {
                        set = new ObjectSet<Disposable>();
                        observers = set;
                    }
                    set.add(d);
                    return true;
                }
            }
        }
        d.dispose();
        return false;
    }

    /**
     * Removes a disposable from this container without disposing it.
     * 
     * @param d
     *            the disposable to remove, not null
     * @return false if a Disposable was not found
     */
    @Override
    public boolean delete(Disposable d) {
        Checks.requireNonNull(d, "Disposable item is null");
        if (disposed) {
            return false;
        }

        synchronized (this) {
            if (disposed) {
                return false;
            }

            ObjectSet<Disposable> set = observers;
            return set != null && set.remove(d);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @param d
     *            the disposable to remove, not null
     * @return false if a Disposable was not found
     */
    @Override
    public boolean remove(Disposable d) {
        if (delete(d)) {
            d.dispose();
            return true;
        }
        return false;
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        ObjectSet<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            set = observers;
            observers = null;
        }

        disposeAll(set);
    }

    // helper method
    @SuppressWarnings("unchecked")
    void disposeAll(ObjectSet<Disposable> observers) {
        if (observers == null) {
            return;
        }

        List<Throwable> errors = null;

        for (Object o : observers.keys()) {
            if (o instanceof Disposable) {
                try {
                    ((Disposable) o).dispose();
                } catch (Throwable ex) {
                    ExceptionChecks.check(ex);
                    if (errors == null) {
                        errors = new ArrayList<Throwable>();
                    }
                    errors.add(ex);
                }
            }
        }

        if (errors != null) {
            if (errors.size() == 1) {
                throw ThrowableWrapper.wrap(errors.get(0));
            }
            throw new MultipleErrorsException(errors);
        }
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
