/*
 * Immutable pair with public final fields over the commons-lang Pair. The factory returns one
 * shared empty instance when both sides are null.
 */
package app.util.pair;

public class Pair<L, R> extends org.apache.commons.lang3.tuple.Pair<L, R> {

    public static final Pair<?, ?>[] EMPTY_ARRAY = {};

    /**
     * Shared by every empty() call, whatever its type arguments.
     */
    private static final Pair EMPTY = new Pair(null, null);

    public final L left;
    public final R right;

    @SuppressWarnings("unchecked")
    public static <L, R> Pair<L, R> empty() {
        return EMPTY;
    }

    public static <L, R> Pair<L, R> of(final L left, final R right) {
        // Both-null pairs all come back as the same object.
        if (left == null && right == null) {
            return empty();
        }
        else {
            return new Pair<>(left, right);
        }
    }

    public Pair(final L left, final R right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public L getLeft() {
        return this.left;
    }

    @Override
    public R getRight() {
        return this.right;
    }

    /**
     * The pair cannot be changed, so setValue always throws.
     */
    @Override
    public R setValue(R value) {
        throw new UnsupportedOperationException();
    }
}
