package com.melritix.commons.ui.awt;

import com.melritix.commons.concurrent.CallableWrapper;
import com.melritix.commons.concurrent.RunnableCallable;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.EventQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * AWT event
 *
 * Warning: do not call {@link #get} or {@link #get(long, TimeUnit)} from event dispatch thread as it would cause a deadlock.
 *
 * @param <T> future value
 */
public class FutureEvent<T> extends AWTEvent implements ActiveEvent, Future<T>, CallableWrapper<T> {
   /**
    * One above AWT's reserved id range, so this id does not clash with ids defined by AWT.
    */
   private static final int FUTURE_EVENT_ID = AWTEvent.RESERVED_ID_MAX + 1;

   private final Callable<T> callable;
   private final FutureTask<T> futureTask;

   /**
    * Event that execute callable in event dispatch thread when dispatched.
    * <strong>Do not call {@link #get} or {@link #get(long, TimeUnit)} from event dispatch thread as it would
    * cause a deadlock.</strong>
    *
    * @param source source
    * @param callable task to run in event dispatch thread, not null
    */
   public FutureEvent(Object source, Callable<T> callable) {
      // The superclass call has to come first, so the null check can only follow it.
      super(source, FUTURE_EVENT_ID);

      if (callable == null) {
         throw new IllegalArgumentException("callable is null");
      }

      this.callable = callable;
      // The task wraps the same callable that getCallable returns. A FutureTask runs its work at
      // most once, and not at all after a cancel.
      futureTask = new FutureTask<>(callable);
   }

   /**
    * Event that execute runnable in event dispatch thread when dispatched.
    * <strong>Do not call {@link #get} or {@link #get(long, TimeUnit)} from event dispatch thread as it would
    * cause a deadlock.</strong>
    *
    * @param source source
    * @param runnable task to run in event dispatch thread, not null
    * @param result result of get, null allowed
    */
   public FutureEvent(Object source, Runnable runnable, T result) {
      this(source, new RunnableCallable(runnable, result));
   }

   /**
    * Underlying callable
    *
    * @return callable
    */
   @Override
   public Callable<T> getCallable() {
      return callable;
   }

   /**
    * Should not be called by user code
    */
   @Override
   public void dispatch() {
      // Runs when the event queue dispatches this ActiveEvent. Anything the callable throws is
      // kept by the task and comes back from get as an ExecutionException.
      futureTask.run();
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      // Cancelling before dispatch does not take the event out of the queue. Dispatch then does
      // nothing.
      return futureTask.cancel(mayInterruptIfRunning);
   }

   @Override
   public boolean isCancelled() {
      return futureTask.isCancelled();
   }

   @Override
   public synchronized boolean isDone() {
      return futureTask.isDone();
   }

   /**
    * Warning: don't call from event dispatch thread.
    *
    * @return future value
    * @throws InterruptedException
    * @throws ExecutionException
    */
   @Override
   public T get() throws InterruptedException, ExecutionException {
      // Blocking the dispatch thread would stop this event from ever running, so the wait would
      // never end.
      if (EventQueue.isDispatchThread()) {
         throw new IllegalStateException("can't call from event dispatch thread");
      }

      return futureTask.get();
   }

   /**
    * Warning: don't call from event dispatch thread.
    *
    * @param timeout timeout in unit
    * @param unit time unit of timeout
    * @return future value
    * @throws InterruptedException
    * @throws ExecutionException
    * @throws TimeoutException
    */
   @Override
   public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      if (EventQueue.isDispatchThread()) {
         throw new IllegalStateException("can't call from event dispatch thread");
      }

      return futureTask.get(timeout, unit);
   }
}
