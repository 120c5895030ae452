package com.melritix.drawbridge.util

import java.io.Closeable
import java.util.concurrent._
import java.util.concurrent.atomic.AtomicBoolean

import akka.actor.{ AbstractSchedulerBase, Cancellable }
import akka.event.LoggingAdapter
import com.typesafe.config.Config
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.ExecutionContext
import scala.concurrent.duration.FiniteDuration
import scala.util.control.NonFatal

object ScheduledThreadPoolExecutorScheduler {
  /**
   * One thread only fires timers; tasks are handed to the caller's executor, so they never run on
   * this thread.
   */
  private val ThreadCount: Int = 1

  private class CancellableImpl(f: => Unit) extends Cancellable {
    private val cancelled = new AtomicBoolean()

    override def cancel(): Boolean = {
      // compareAndSet makes f run at most once; only the first cancel() returns true.
      if (cancelled.compareAndSet(false, true)) {
        f
        true
      } else {
        false
      }
    }

    override def isCancelled: Boolean = cancelled.get()
  }
}

class ScheduledThreadPoolExecutorScheduler(config: Config, loggerAdapter: LoggingAdapter, threadFactory: ThreadFactory) extends AbstractSchedulerBase with LazyLogging with Closeable {
  private val scheduler: ScheduledThreadPoolExecutor = {
    val scheduler = new ScheduledThreadPoolExecutor(
      ScheduledThreadPoolExecutorScheduler.ThreadCount,
      threadFactory
    )
    // Cancelled tasks leave the queue at once, rather than waiting out long delays.
    scheduler.setRemoveOnCancelPolicy(true)
    scheduler
  }

  import ScheduledThreadPoolExecutorScheduler._
  import scala.concurrent.duration._

  override def maxFrequency(): Double = 100000.0 // scalastyle:ignore magic.number

  // Akka closes the scheduler when the system terminates. As Akka's Scheduler contract asks, the
  // tasks still queued (a dispatcher's shutdown among them) run now rather than being dropped,
  // later ones are refused with IllegalStateException, and the timer thread ends.
  override def close(): Unit = {
    scheduler.shutdown()
    scheduler.getQueue.toArray.foreach { case task: Runnable => if (scheduler.remove(task)) task.run() }
  }

  override def scheduleOnce(delay: FiniteDuration, runnable: Runnable)(implicit executor: ExecutionContext): Cancellable = {
    scheduleOnceInternal(delay, executor.prepare()) {
      runnable.run()
    }
  }

  override def schedule(initialDelay: FiniteDuration, interval: FiniteDuration, runnable: Runnable)(implicit executor: ExecutionContext): Cancellable = {
    scheduleInternal(initialDelay, interval, executor.prepare())(runnable.run())
  }

  /**
    * Schedules a `task` once after the given `delay` on the given `executor`.
    */
  private def scheduleOnceInternal(delay: FiniteDuration, executor: ExecutionContext)(task: => Unit): Cancellable = {
    // The timer thread only submits the task, so a slow task cannot hold up other timers.
    try scheduler.schedule((() => executor.execute(() => task)): Callable[Unit], delay.toNanos, TimeUnit.NANOSECONDS)
    catch { case e: RejectedExecutionException => throw new IllegalStateException("scheduler closed", e) }
  }

  /**
    * Schedules a `task` repeatedly with the given `interval` between invocations,
    * starting after the given `initialDelay`, on the given `executor`.
    */
  private def scheduleInternal(initialDelay: FiniteDuration, interval: FiniteDuration, executor: ExecutionContext)(task: => Unit): Cancellable = {
    val cancelled = new AtomicBoolean()

    // Each round schedules the next, which keeps a fixed rate. Example: delay 100ms, interval 1s,
    // and 300ms elapsed (wait plus run) give a next delay of 800ms, so the next run fires 1s after
    // this one was due. A negative delay runs at once.
    def sched(delay: FiniteDuration): Unit = {
      val startNanos = System.nanoTime()
      scheduleOnceInternal(delay, executor) {
        executor.execute { () =>
          if (!cancelled.get()) {
            val success =
              try {
                task
                true
              } catch {
                case NonFatal(e) =>
                  loggerAdapter.error(e, "scheduled task failed")
                  false
              }
            // A failing task stops the repetition, and a cancel during the run or a closed
            // scheduler prevents the next round.
            if (success && !cancelled.get() && !scheduler.isShutdown) {
              // compute the delay for the next execution from the time this round was scheduled
              val elapsed = System.nanoTime() - startNanos
              val nextDelay = delay + interval - elapsed.nanoseconds
              sched(nextDelay)
            }
          }
        }
      }
    }

    sched(initialDelay)

    // Cancel only sets the flag; an already queued round still fires and then does nothing.
    new CancellableImpl(cancelled.set(true))
  }

  private implicit def toRunnable(task: () => Unit): Runnable =
    new Runnable {
      def run(): Unit = task()
    }

  private implicit def toCancellable[A](future: ScheduledFuture[A]): Cancellable =
    // false means a task already running is not interrupted.
    new CancellableImpl({ future.cancel(false) })
}
