/*
 * Wraps a Transport so that each connection's writes are gathered into one pending batch instead
 * of going straight to the underlying connection. Writers append to the batch with
 * compare-and-set, and a write is refused once the batch is already over maxBatchSize. A flush
 * runs asynchronously when the batch reaches minBatchSize, or by a timer maxDelay after the
 * batch's first data. The flush takes the whole batch atomically and writes it with retries.
 */
package com.melritix.drawbridge.transport

import java.util.concurrent.atomic.{AtomicInteger, AtomicReference}

import akka.util.ByteString
import com.melritix.drawbridge.Utils
import com.melritix.commons.concurrent.SerializingExecutor

import scala.concurrent.duration.{FiniteDuration, _}
import scala.concurrent.{ExecutionContext, Future}

object BatchingTransport {
  /**
   * Numbers the writer executors so each connection's executor gets a distinct name.
   */
  private val writeExecutorId = new AtomicInteger()

  private val DefaultMinBatchSize = 4096
  private val DefaultMaxBatchSize = 16384
  private val DefaultMaxDelay = 20.millis

  def apply(
    transport: Transport,
    minBatchSize: Int = DefaultMinBatchSize,
    maxBatchSize: Int = DefaultMaxBatchSize,
    maxDelay: FiniteDuration = DefaultMaxDelay
  ): Transport = {
    require(minBatchSize > 0, s"minBatchSize must be greater than zero; was $minBatchSize")
    require(maxBatchSize > 0, s"maxBatchSize must be greater than zero; was $maxBatchSize")
    require(maxBatchSize >= minBatchSize, s"maxBatchSize < minBatchSize: $maxBatchSize < $minBatchSize")
    require(maxDelay > 0.millis, s"maxDelay must be greater than zero; was $maxDelay")

    // The batching wrapper is applied to each connection the underlying transport produces.
    new TransportWrapper(transport, makeBatchingConnection(minBatchSize, maxBatchSize, maxDelay))
  }

  def apply(transport: Transport, settings: BatchingSettings): Transport =
    apply(transport, settings.minBatchSize, settings.maxBatchSize, settings.maxDelay)

  private def makeBatchingConnection(
    minBatchSize: Int,
    maxBatchSize: Int,
    maxDelay: FiniteDuration
  )(connection: Connection): Connection = new ConnectionWrapper(connection) {

    private implicit val writeExecutor: ExecutionContext =
      Utils.makeExecutionContext(
        new SerializingExecutor(s"BatchingTransportWriter-${writeExecutorId.incrementAndGet()}"),
        logger
      )

    private sealed trait Batch {
      def data: ByteString
      def size: Int = data.size
      def ++(data: ByteString): Batch
      def ready: Boolean
    }

    private case object EmptyBatch extends Batch {
      override def data: ByteString = ByteString.empty
      /**
       * The time of the first non-empty append starts that batch's maxDelay deadline.
       */
      override def ++(data: ByteString): Batch = if (data.size == 0) this else new DataBatch(data, System.currentTimeMillis())
      override def ready: Boolean = false
    }

    private case class DataBatch(data: ByteString, startTime: Long) extends Batch {
      override def ++(data: ByteString): Batch = if (data.size == 0) this else DataBatch(this.data ++ data, startTime)
      /**
       * With the defaults, a 1000-byte batch started at time t is not ready until t+20 ms, while a
       * 4096-byte batch is ready at once.
       */
      override def ready: Boolean = size >= minBatchSize || System.currentTimeMillis() >= startTime + maxDelay.toMillis
    }

    // Shared by writers and flush tasks and only replaced by compare-and-set, so no appended data
    // is lost between reads.
    private val pendingBatch = new AtomicReference[Batch](EmptyBatch)

    override def write(payload: ByteString): Boolean = {
      if (closed) false
      else if (payload.size <= 0) true
      else tryEnqueue(payload)
    }

    private def tryEnqueue(data: ByteString): Boolean = {
      val oldPending = pendingBatch.get

      // The limit is checked against the size before appending, so a batch can pass maxBatchSize
      // by up to one payload.
      if (oldPending.size > maxBatchSize) false
      else if (!pendingBatch.compareAndSet(oldPending, oldPending ++ data)) tryEnqueue(data)
      else {
        // An empty previous batch means this write opened a new one, so exactly that write
        // schedules the timed flush.
        if (oldPending.size + data.size >= minBatchSize) writeReadyBatchAsync()
        // a new batch was started: flush it after maxDelay at the latest
        else if (oldPending.size <= 0) Utils.schedule(maxDelay)(writeReadyBatchAsync())

        true
      }
    }

    private def writeReadyBatchAsync(): Unit = Future {
      consumeReadyBatch().foreach { batch => writeWithRetry(batch.data) }
    }

    private def consumeReadyBatch(): Option[Batch] = {
      val batch = pendingBatch.get

      // A batch that is not yet ready stays in place for its timer or a later size-triggered
      // flush.
      if (!batch.ready) None
      else if (!pendingBatch.compareAndSet(batch, EmptyBatch)) consumeReadyBatch()
      else Some(batch)
    }

    // The delay doubles on each failure (10, 20, 40 ms, up to Transport.MaxWriteRetryDelay) until
    // the write succeeds or the connection closes.
    private def writeWithRetry(data: ByteString, retryDelay: FiniteDuration = 10.millis): Unit = {
      // The closed flag is checked on every attempt, so retries stop once the connection closes.
      if (!closed && !underlying.write(data)) {
        Thread.sleep(retryDelay.toMillis)
        writeWithRetry(data, (retryDelay * 2) min Transport.MaxWriteRetryDelay)
      }
    }
  }.init()
}
