/*
 * Hands out one SpanNames per holder: create() returns a DefaultHolder whose instance is made at
 * construction and returned by every getSpanNames call.
 */
package app.trace;

public abstract class TracerHolder
{
    public abstract SpanNames getSpanNames();

    public static TracerHolder create()
    {
        return new DefaultHolder();
    }

    private static final class DefaultHolder extends TracerHolder
    {
        private final SpanNames spanNames = SpanNames.create();

        private DefaultHolder()
        {
        }

        @Override
        public SpanNames getSpanNames()
        {
            return spanNames;
        }
    }
}
