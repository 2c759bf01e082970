/*
 * Memoizes a provider's result with double-checked locking on a volatile field, using a private
 * sentinel for the not-yet-computed state. After a successful first computation the delegate
 * reference is dropped, so later calls only read the cached value.
 */
package di;

import javax.inject.Provider;

/**
 * Caches the first value returned by the wrapped provider and hands it out on every later call.
 */
public final class ScopedProvider<T> implements Provider<T> {
    /**
     * A private object that no delegate can return, so a delegate that returns null has its null
     * cached like any other value.
     */
    private static final Object UNINITIALIZED = new Object();

    private volatile Provider<T> provider;
    private volatile Object value = UNINITIALIZED;

    private ScopedProvider(Provider<T> delegate) {
        this.provider = delegate;
    }

    /**
     * Returns a new scoped provider wrapping {@code delegate}. The result is {@code delegate} if
     * it's already scoped.
     */
    @SuppressWarnings("unchecked")
    public static <P extends Provider<T>, T> Provider<T> wrap(P delegate) {
        Preconditions.requireNonNull(delegate);
        if (delegate instanceof ScopedProvider) {
            return (Provider<T>) delegate;
        }
        return new ScopedProvider<>(delegate);
    }

    /**
     * Runs under the lock. Java locks are reentrant, so a delegate that calls get() on the same
     * thread may store a value first; the outer result must then be the identical object or
     * construction fails.
     */
    private static Object checkResult(Object cached, Object result) {
        if (cached != UNINITIALIZED && cached != result) {
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning "
                            + "different results: "
                            + cached
                            + " & "
                            + result
                            + ". This is likely due to a "
                            + "circular dependency.");
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        Object result = value;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = value;
                if (result == UNINITIALIZED) {
                    // If the delegate throws, value stays the sentinel and provider is kept, so
                    // the next get() tries again.
                    result = provider.get();
                    value = checkResult(value, result);
                    provider = null;
                }
            }
        }
        return (T) result;
    }
}
