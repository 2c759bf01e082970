package app.rx.disposables;

/**
 * Provides the means to dispose (cancel) some operation.
 * 
 */
public interface Disposable {
    /**
     * Cancel the operation.
     */
    void dispose();

    /** @return true if the operation has been cancelled */
    boolean isDisposed();
}
