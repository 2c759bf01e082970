/*
 * Static null checks for the dependency-injection code, each failing in its own way: requireSet
 * throws IllegalStateException naming the class, while the others throw NullPointerException and
 * return their argument unchanged so they can wrap an expression.
 */
package di;

public final class Preconditions {

    public static <T> void requireSet(T t, Class<T> clazz) {
        if (t == null) {
            throw new IllegalStateException(clazz.getCanonicalName() + " must be set");
        }
    }

    public static <T> T requireNonNull(T t) {
        t.getClass(); // throws NullPointerException when t is null
        return t;
    }

    public static <T> T requireNonNullWithMessage(T t, String message) {
        if (t == null) {
            throw new NullPointerException(message);
        }
        return t;
    }

    public static <T> T requireProvided(T t) {
        if (t == null) {
            throw new NullPointerException(
                    "Cannot return null from a non-@Nullable @Provides method");
        }
        return t;
    }
}
