package app.concurrent;

import dispatch.DispatcherFactory;
import dispatch.ExecutorDispatcher;

import java.util.concurrent.Executor;

/**
 * Provides the executors and the dispatcher used by the app.
 */
public interface DispatcherProvider {
   /**
    * Dispatcher backed by the serial executor.
    */
   default ExecutorDispatcher getDispatcher() {
      // Builds a new dispatcher on every call; implementations may override this to return one
      // shared instance.
      return DispatcherFactory.from(getSerialExecutor());
   }  

   /**
    * Runs the task on the serial executor.
    */
   default void runOnSerialExecutor(Runnable runnable) {
      getSerialExecutor().execute(runnable);
   }

   public Executor getMainExecutor();
   
   public SerialExecutor getSerialExecutor();
}
