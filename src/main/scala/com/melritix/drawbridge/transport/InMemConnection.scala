/*
 * In-process connection whose writes go straight to the peer connection's listener, found through
 * the registry. Deliveries, counter updates and close notifications run on this connection's own
 * execution context, built from a SerializingExecutor. Closing either side marks both sides as
 * closing and completes both closed futures. It also notifies each side's listener of a
 * ConnectionClosed disconnect and removes the pair from the registry.
 */
package com.melritix.drawbridge.transport

import java.util.concurrent.atomic.{ AtomicBoolean, AtomicInteger, AtomicLong }

import akka.util.ByteString
import com.melritix.commons.concurrent.SerializingExecutor
import com.melritix.drawbridge.Utils
import com.melritix.drawbridge.transport.ConnectionEvent.{ DisconnectReason, Disconnected, InboundPayload }
import com.typesafe.scalalogging.LazyLogging
import scala.concurrent.{ ExecutionContext, Future, Promise }
import scala.util.Success

object InMemConnection {
  /**
   * Used only to give each connection's executor a distinct name.
   */
  val connectionId = new AtomicInteger(0)
}

class InMemConnection(val role: ConnectionRole,
                      val localAddress: Address,
                      val remoteAddress: Address,
                      val listenerPromise: Promise[ConnectionListener],
                      registry: InMemConnectionRegistry) extends Connection with LazyLogging {

  /**
   * Both counters hold byte totals; receivedCounter here is advanced by the peer's write, not by
   * this connection.
   */
  private val sentCounter = new AtomicLong()
  private val receivedCounter = new AtomicLong()

  implicit val ec: ExecutionContext = Utils.makeExecutionContext(
    new SerializingExecutor(s"Executor-InMemConnection-${InMemConnection.connectionId.incrementAndGet()}"),
    logger
  )

  private val closing = new AtomicBoolean()

  private val closedPromise = Promise[Unit]()
  override def closedFuture: Future[Unit] = closedPromise.future

  override def write(payload: ByteString): Boolean = {
    if (closing.get()) false else {
      registry.getRegisteredConnection(localAddress, remoteAddress) match {
        case Some(RegisteredConnection(remoteListenerPromise, _, remoteConnection)) =>
          // The peer's listener is checked without waiting, so a write before the peer has set its
          // listener returns false.
          remoteListenerPromise.future.value match {
            case Some(Success(listener)) =>
              // Delivery is asynchronous on this side's ec, so true means scheduled, not yet
              // delivered.
              Future {
                Utils.logFailure()(listener.notify(InboundPayload(payload)))

                // A 5-byte payload adds 5 to this side's bytesSent and 5 to the peer's
                // bytesReceived, after the notify call.
                sentCounter.addAndGet(payload.size)
                remoteConnection.receivedCounter.addAndGet(payload.size)
              }
              true

            case _ =>
              false
          }

        case None =>
          false
      }
    }
  }

  override def bytesSent: Long = sentCounter.get()

  override def bytesReceived: Long = receivedCounter.get()

  override def close(): Future[Unit] = shutdown()

  def shutdown(): Future[Unit] = {
    // Only the first caller on either side does the work; later calls just return closedFuture.
    if (closing.compareAndSet(false, true)) {
      for {
        // The remote side is notified only if still registered and not already closing, and only once
        // its listener promise completes, possibly after registry.disconnect below.
        RegisteredConnection(remoteListenerPromise, _, remoteConnection) <- registry.getRegisteredConnection(localAddress, remoteAddress)
        // Taking the peer's flag here makes the peer's own shutdown skip its block, so each
        // listener is notified once.
        if remoteConnection.closing.compareAndSet(false, true)
        _ = remoteConnection.closedPromise.trySuccess(())
        remoteListener <- remoteListenerPromise.future
      } Future(remoteListener.notify(Disconnected(DisconnectReason.ConnectionClosed)))

      // The local listener is told of the disconnect whenever its promise completes, even after
      // this method returns.
      listenerPromise.future.foreach { listener =>
        Future(listener.notify(Disconnected(DisconnectReason.ConnectionClosed)))
      }

      // Removal comes after the lookup above, which needs the registered entry to reach the peer.
      registry.disconnect(localAddress, remoteAddress)
      closedPromise.trySuccess(())
    }
    closedFuture
  }

}
