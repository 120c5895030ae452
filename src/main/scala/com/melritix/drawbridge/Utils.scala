/*
 * Shared helpers for futures, delayed tasks and failure reporting. Futures can be raced against a
 * timer on the shared scheduled executor, flattened, or wrapped so their callbacks run one after
 * another. Sequential processing chains one flatMap per element, so each step starts only after
 * the previous one finishes. Serialization failures are logged and passed to the default
 * uncaught-exception handler, and the lost message is dumped as a size-limited object graph. The
 * execution contexts built here send task failures to the given logger.
 */
package com.melritix.drawbridge

import java.io.{ByteArrayOutputStream, OutputStreamWriter, PrintWriter}
import java.util.concurrent.{Executor, TimeUnit, TimeoutException}

import akka.event.LoggingAdapter
import com.melritix.commons.concurrent.ThreadManagement
import com.melritix.commons.debug.ObjectGraphDumper
import com.melritix.commons.io.LimitOutputStream
import com.typesafe.scalalogging.{LazyLogging, Logger}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.concurrent.{CanAwait, ExecutionContext, Future, Promise}
import scala.util.Try
import scala.util.control.NonFatal

object Utils extends LazyLogging {

  val ChecksumBufferSize = 4 * 1024

  implicit class FutureExtensions[T](f: Future[T]) {

    /**
     * The original future and the scheduled timer both race to complete the promise, and the try
     * variants make the loser a no-op. Because timeout is by-name, the exception is built only
     * when the timer fires.
     */
    def withTimeout(duration: FiniteDuration, timeout: => Throwable = new TimeoutException): Future[T] = {
      val promise = Promise[T]()

      promise.tryCompleteWith(f)

      val scheduled = ThreadManagement.getSharedScheduledExecutorService.schedule(new Runnable {
        override def run(): Unit = promise.tryFailure(timeout)
      }, duration.toMillis, TimeUnit.MILLISECONDS)

      promise.future.onComplete {
        // cancel(false) does not interrupt a timeout task that is already running.
        case _ => scheduled.cancel(false) // No more need to wait
      }

      promise.future
    }

    def toSerializing: SerializingFuture[T] = new SerializingFuture(f)
  }

  implicit class FutureFutureExtensions[A](ff: Future[Future[A]]) {
    def flatten: Future[A] = for {
      f <- ff
      a <- f
    } yield a
  }

  class SerializingFuture[T](f: Future[T]) extends Future[T] {

    /**
     * Each onComplete call replaces lastFuture with a promise that completes only after that
     * callback returns. Callbacks therefore run in the order they were registered and never
     * overlap.
     */
    var lastFuture = f

    override def onComplete[U](pf: (Try[T]) => U)(implicit executor: ExecutionContext): Unit = {
      val p = Promise[T]
      lastFuture.onComplete { r =>
        // The finally block completes p even if pf throws, so later callbacks still run and see
        // the same result r.
        try pf(r)
        finally p.complete(r)
      }(executor)
      lastFuture = p.future
    }

    override def isCompleted: Boolean = lastFuture.isCompleted

    override def value: Option[Try[T]] = lastFuture.value

    override def ready(atMost: Duration)(implicit permit: CanAwait): SerializingFuture.this.type = {
      lastFuture.ready(atMost)
      this
    }

    override def result(atMost: Duration)(implicit permit: CanAwait): T = lastFuture.result(atMost)

    override def transform[S](f: (Try[T]) => Try[S])(implicit executor: ExecutionContext): Future[S] = lastFuture.transform(f)(executor)

    override def transformWith[S](f: (Try[T]) => Future[S])(implicit executor: ExecutionContext): Future[S] = lastFuture.transformWith(f)(executor)
  }

  def processSequentialFutures[A](seq: TraversableOnce[A])(f: A => Future[Unit]): Future[Unit] = processSequentialFutures((), seq)((_, a) => f(a))

  /**
   * The chain is built inside Future on the global context, and flatten yields its last link. For
   * example, with zero 0, seq 1, 2, 3 and f adding, the steps give 0→1→3→6. An empty seq yields
   * zero.
   */
  def processSequentialFutures[A, B](zero: B, seq: TraversableOnce[A])(f: (B, A) => Future[B]): Future[B] =
    Future {
      var future = Future.successful(zero)
      seq.foreach(a => future = future.flatMap(f(_, a)))
      future
    }.flatten

  def schedule[A](delay: FiniteDuration)(task: => A): Future[A] = {
    val promise = Promise[A]()
    val runnable = new Runnable {
      // Try turns an exception thrown by task into a failed future instead of losing it on the
      // scheduler thread.
      override def run(): Unit = promise.complete(Try(task))
    }

    ThreadManagement.getSharedScheduledExecutorService.schedule(runnable, delay.toMillis, TimeUnit.MILLISECONDS)
    promise.future
  }

  // TODO Use CancellableFuture ?
  def scheduleFailure[A](delay: FiniteDuration, failure: Throwable): Future[A] = schedule(delay){}.map[A](_ => throw failure)

  def logFailure(name: String = "[unknown]")(op: => Unit): Unit = {
    try op catch {
      // Fatal errors propagate, while other exceptions are logged and swallowed.
      case NonFatal(e) => logger.error(s"Exception caught in $name", e)
    }
  }

  def handleSerializationFailure(t: Throwable, logger: LoggingAdapter, msg: Option[Any]): Unit = {
    logger.error(t, "Message serialization failed!  System may be in an unreliable state due to the lost message!")

    // Option covers the case where no default handler is installed and the getter returns null.
    Option(Thread.getDefaultUncaughtExceptionHandler).foreach { handler =>
      handler.uncaughtException(Thread.currentThread(), t)
    }

    msg.foreach { m =>
      try {
        logger.error("Unserializable message:\n\n" + Utils.toObjectGraph(m))
      } catch {
        // Any Throwable from dumping is caught so that reporting the failure cannot itself throw.
        case t: Throwable =>
          logger.error(t, "failed to generate object graph for unserializable message!")
      }
    }
  }

  private val MaxObjectGraphSize = 5 * 1024 * 1024

  /**
   * The dump passes through a LimitOutputStream capped at 5 MiB. A BufferOverflowException is
   * taken as reaching that cap, so the partial output is kept and a truncation marker is appended.
   */
  def toObjectGraph(msg: Any): String = {
    val bout = new ByteArrayOutputStream
    val lout = new LimitOutputStream(bout, MaxObjectGraphSize)
    val owriter = new OutputStreamWriter(lout)
    val writer = new PrintWriter(owriter)

    val dumper = new ObjectGraphDumper(writer)

    //Configure dumper
    dumper.setIgnoreTransient(false)
    dumper.setIgnoreTransientPackages(Array("com.melritix"): _*)
    dumper.setAnnotateNonSerializableObjects(true)

    var truncated = false

    try {
      dumper.dump(msg)
      writer.flush()
    } catch {
      case e: java.nio.BufferOverflowException =>
        truncated = true
    }

    // Decoding uses the platform default charset, the same one the OutputStreamWriter used to
    // encode.
    val result = new String(bout.toByteArray)

    if (truncated) {
      result + "... [OUTPUT TRUNCATED]"
    } else {
      result
    }
  }

  def makeExecutionContext(executor: Executor, logger: Logger): ExecutionContext = {
    // ExecutionContext calls this reporter for exceptions thrown by the tasks it runs.
    ExecutionContext.fromExecutor(executor, { t: Throwable => logger.error("task execution failed", t)})
  }

  def makeExecutionContext(executor: Executor, logger: LoggingAdapter): ExecutionContext = {
    ExecutionContext.fromExecutor(executor, { t: Throwable => logger.error(t, "task execution failed") })
  }
}
