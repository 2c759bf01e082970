/*
 * Executor with one extra boolean query, isSequential, for implementations to answer.
 */
package app.concurrent;

import java.util.concurrent.Executor;

public interface SerialExecutor extends Executor {
   public boolean isSequential();
}
