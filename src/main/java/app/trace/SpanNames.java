/*
 * Keeps a growing set of span names and defines an immutable snapshot of latency and error sample
 * counts. The only concrete implementation comes from the package-private create(), which
 * TracerHolder calls. addSpanNames adds names into a HashSet while holding that set's own lock.
 * SampledSpanCounts.of copies both input maps and wraps the copies as unmodifiable, so later
 * changes to the caller's maps do not reach the snapshot.
 */
package app.trace;

import app.status.SpanStatus;
import app.util.NullChecks;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class SpanNames
{
    protected SpanNames()
    {
    }

    @Deprecated
    public abstract void addSpanNames(Collection<String> spanNames);

    static SpanNames create()
    {
        return new SpanNamesImpl();
    }

    private static final class SpanNamesImpl extends SpanNames
    {
        private final Set<String> spanNames = new HashSet<String>();
        /**
         * Snapshot holding no latency or error counts, built once when the class is loaded.
         */
        private static final SampledSpanCounts emptySampledCounts;

        static
        {
            // A raw Map is used so that the one empty map fits both the Object-keyed and the
            // SpanStatus.Code-keyed parameters of of().
            Map emptyMap = Collections.emptyMap();
            emptySampledCounts = SampledSpanCounts.of(emptyMap, emptyMap);
        }

        private SpanNamesImpl()
        {
        }

        @Override
        public void addSpanNames(Collection<String> spanNames)
        {
            NullChecks.checkNotNull(spanNames, "spanNames");
            // Locking on the set itself keeps concurrent addAll calls from interleaving, and the
            // set drops duplicate names.
            synchronized (this.spanNames)
            {
                this.spanNames.addAll(spanNames);
            }
        }
    }

    public static abstract class SampledSpanCounts
    {
        SampledSpanCounts()
        {
        }

        public abstract Map<Object, Integer> getLatencySampledCounts();

        public abstract Map<SpanStatus.Code, Integer> getErrorSampledCounts();

        public static SampledSpanCounts of(Map<Object, Integer> numbersOfLatencySampledSpans,
                Map<SpanStatus.Code, Integer> numbersOfErrorSampledSpans)
        {
            // Each map is null-checked, copied into a new HashMap and wrapped unmodifiable. For
            // example, a caller that later puts another status into its own map does not change
            // the counts returned here.
            return new SampledSpanCountsValue(
                    Collections.unmodifiableMap(
                            new HashMap<Object, Integer>(
                                    NullChecks.checkNotNull(numbersOfLatencySampledSpans, "numbersOfLatencySampledSpans"))),
                    Collections.unmodifiableMap(new HashMap<SpanStatus.Code, Integer>(
                            NullChecks.checkNotNull(numbersOfErrorSampledSpans, "numbersOfErrorSampledSpans"))));
        }
    }
}
