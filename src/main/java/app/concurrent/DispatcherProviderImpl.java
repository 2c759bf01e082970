/*
 * Supplies a main-thread executor that posts each task to a Handler on the main Looper, plus one
 * serial executor wrapping the given Executor and one dispatcher built from it. The dispatcher is
 * created once in the constructor and returned on every call, instead of being rebuilt on each
 * call as the interface's default getDispatcher does.
 */
package app.concurrent;

import android.os.Handler;
import android.os.Looper;

import executor.SequentialExecutor;

import dispatch.DispatcherFactory;
import dispatch.ExecutorDispatcher;

import java.util.concurrent.Executor;

public class DispatcherProviderImpl implements DispatcherProvider {
   final Handler mainHandler = new Handler(Looper.getMainLooper());
   // Direct dispatch to the main handler.
   private final Executor mainExecutor = new Executor() {
      @Override
      public void execute(Runnable command) {
         mainHandler.post(command);
      }
   };
   private final SequentialExecutor serialExecutor;
   private final ExecutorDispatcher dispatcher;

   public DispatcherProviderImpl(Executor executor) {
      serialExecutor = new SequentialExecutor(executor);
      dispatcher = DispatcherFactory.from(serialExecutor);
   }

   @Override
   public Executor getMainExecutor() {
      return mainExecutor;
   }      

   @Override
   public ExecutorDispatcher getDispatcher() {
      return dispatcher;
   }

   @Override
   public SequentialExecutor getSerialExecutor() {
      return serialExecutor;
   }

}
