package app.rx.disposables;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.disposables.DisposableContainer;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.util.ExceptionHelper;
import io.reactivex.internal.util.OpenHashSet;

/**
 * Group of {@code Disposable} objects that can be disposed together and
 * provides ways to remove previously added Disposables from this container.
 * 
 * 
 */
public final class CompositeDisposable implements Disposable, DisposableContainer {

    OpenHashSet<Disposable> observers;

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
        ObjectHelper.requireNonNull(d, "d is null");
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    OpenHashSet<Disposable> set = observers;
                    if (set == null) {
                        set = new OpenHashSet<Disposable>();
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
        ObjectHelper.requireNonNull(d, "Disposable item is null");
        if (disposed) {
            return false;
        }

        synchronized (this) {
            if (disposed) {
                return false;
            }

            OpenHashSet<Disposable> set = observers;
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
        OpenHashSet<Disposable> set;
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
    void disposeAll(OpenHashSet<Disposable> observers) {
        if (observers == null) {
            return;
        }

        List<Throwable> errors = null;

        for (Object o : observers.keys()) {
            if (o instanceof Disposable) {
                try {
                    ((Disposable) o).dispose();
                } catch (Throwable ex) {
                    Exceptions.throwIfFatal(ex);
                    if (errors == null) {
                        errors = new ArrayList<Throwable>();
                    }
                    errors.add(ex);
                }
            }
        }

        if (errors != null) {
            if (errors.size() == 1) {
                throw ExceptionHelper.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
