/*
 * Wraps an Akka TCP connection actor as a Connection that callers write ByteStrings to, and passes
 * inbound data to a listener supplied later through listenerPromise. Writes go from write() to an
 * inner actor that queues them and keeps one Tcp.Write with an Ack in flight. When that Ack
 * arrives, the actor merges any queued payloads into the next write. Once a megabyte or more is
 * queued, the shared suspended flag makes write() return false until acks drain the backlog.
 * Closing runs through shutdown(), and the actor completes the closing and closed promises when
 * the peer reports the connection closed.
 */
package com.melritix.drawbridge.transport

import java.util
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger, AtomicLong}

import akka.actor.{Actor, ActorLogging, ActorRef, ExtendedActorSystem, Props, Terminated}
import akka.io.Tcp
import akka.util.ByteString
import com.melritix.commons.concurrent.SerializingExecutor
import com.melritix.drawbridge.Utils
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.duration._
import scala.concurrent.{Future, Promise}

object SocketConnection {
  val nextConnectionId = new AtomicInteger(0)
}

class SocketConnection(val role: ConnectionRole,
                       val localAddress: Address,
                       val remoteAddress: Address,
                       connectionPeer: ActorRef)
                      (implicit system: ExtendedActorSystem)
  extends Connection with LazyLogging {

  import Utils._

  import scala.concurrent.ExecutionContext.Implicits.global

  /**
   * incrementAndGet on a counter starting at 0, so the first connection gets id 1.
   */
  val connectionId = SocketConnection.nextConnectionId.incrementAndGet()

  private val logPrefix = s"SocketConnection-$role-$connectionId $localAddress <-> $remoteAddress"

  private val sentCounter = new AtomicLong()
  private val receivedCounter = new AtomicLong()

  val listenerPromise: Promise[ConnectionListener] = Promise()

  // If no listener completes the promise within the timeout, the connection shuts itself down.
  listenerPromise.future.withTimeout(Transport.ListenerPromiseTimeout).onFailure { case t =>
    logger.warn(s"$logPrefix - Connection listener promise timeout", t)
    shutdown()
  }

  object SocketConnectionActor {
    def props(connectionPeer: ActorRef, receivedCounter: AtomicLong): Props =
      Props(new SocketConnectionActor(connectionPeer, receivedCounter))
  }

  class SocketConnectionActor(val connectionPeer: ActorRef, receivedCounter: AtomicLong) extends Actor with ActorLogging {

    import ConnectionEvent._
    import ConnectionEvent.DisconnectReason._

    implicit val ec = makeExecutionContext(
      new SerializingExecutor(s"Executor-SocketConnection-${self.path.name}"), log)

    case object Ack extends Tcp.Event

    /**
     * Lazy, so the serializing view of the listener future is built on the first inbound data.
     */
    lazy val serializingListenerFuture = listenerPromise.future.toSerializing

    private val InitialStorageQueueSize = 16 * 1024
    /**
     * The head of this queue is the payload whose Tcp.Write is in flight, awaiting Ack.
     */
    private var storage = new util.ArrayDeque[ByteString](InitialStorageQueueSize)
    private var storedBytes = 0L
    private val maxStoredBytes = 1024 * 1024L
    private var suspendedLocal = false

    override def preStart() = {
      context watch connectionPeer
      logger.debug(s"$logPrefix - registering with connection peer: $connectionPeer")
      connectionPeer ! Tcp.Register(self)
    }

    override def receive: Receive = {
      case msg: ByteString =>
        logger.debug(s"$logPrefix - received write request for ${msg.size} outbound network bytes")
        buffer(msg)
        // A size of 1 right after buffering means nothing was in flight; otherwise msg waits for
        // the next Ack.
        if (storage.size == 1) { // queue size has been 0, so ready to write now
          connectionPeer ! Tcp.Write(msg, ack = Ack)
          logger.debug(s"$logPrefix - sent ${storage.peek.size} outbound network bytes")
        }

      case Ack =>
        // Example: with payloads of 10, 20 and 30 bytes queued and the first in flight, this ack
        // removes 10 and sends the other two as one 50-byte write.
        if (!storage.isEmpty) acknowledge()
        else log.warning("unexpected ack")

      case Tcp.Received(data) =>
        logger.debug(s"$logPrefix - received ${data.size} inbound network bytes")
        // This counter is the one read by the outer bytesReceived.
        receivedCounter.addAndGet(data.size)
        serializingListenerFuture.foreach {
          listener => logFailure() {listener.notify(InboundPayload(data))}
        }(ec)

      case "close" =>
        connectionPeer ! Tcp.Close

      case closed: Tcp.ConnectionClosed =>
        connectionClosed()

      case Terminated(`connectionPeer`) =>
        logger.warn(s"$logPrefix - connection peer terminated! ($connectionPeer)")
    }

    private def buffer(data: ByteString): Unit = {
      storage add data
      storedBytes += data.size

      // maxStoredBytes is 1048576, so queued bytes reaching exactly that value already suspend
      // write().
      if (!suspendedLocal && storedBytes >= maxStoredBytes) {
        suspendedLocal = true
        suspended.set(true)
      }
    }

    private def acknowledge(): Unit = {
      val removed = storage.removeFirst()
      storedBytes -= removed.size

      logger.debug(s"$logPrefix - received ack for ${removed.size} outbound network bytes")

      // update buffer fill level & reset suspension marker
      if (suspendedLocal && storedBytes < maxStoredBytes) {
        suspendedLocal = false
        suspended.set(false)
      }

      if (!storage.isEmpty) {
        // Merging keeps one write in flight and turns many small queued writes into a single
        // Tcp.Write.
        if (storage.size > 1) {
          // more than one packet in storage: concatenate all into one ByteString
          var coalesced = storage.poll()
          while (!storage.isEmpty) coalesced ++= storage.poll()
          storage add coalesced
        }
        connectionPeer ! Tcp.Write(storage.peek, Ack)
        logger.debug(s"$logPrefix - sent ${storage.peek.size} outbound network bytes")
      }
    }

    private def connectionClosed(): Unit = {
      // If no listener was ever supplied, no Disconnected notification is delivered.
      listenerPromise.future.foreach { listener =>
        logFailure() {listener.notify(Disconnected(ConnectionClosed))}
      }(ec)
      closing.set(true)
      closingPromise.success(())
      // trySuccess, because shutdown() may already have completed closedPromise with the timeout
      // failure.
      closedPromise.trySuccess(())
      context stop self
    }
  }

  val connectionActor = system.systemActorOf(SocketConnectionActor.props(connectionPeer, receivedCounter), s"ConnectionActor-$connectionId")
  logger.debug(s"$logPrefix - started socket connection actor at $connectionActor")

  private val suspended = new AtomicBoolean()
  private val closing = new AtomicBoolean()
  private val closingPromise = Promise[Unit]()
  private val closedPromise = Promise[Unit]()

  override def closedFuture: Future[Unit] = closedPromise.future

  override def write(payload: ByteString): Boolean = {
    // Returns false while suspended or closing, and the payload is dropped. sentCounter counts
    // bytes handed to the actor, not bytes written to the socket.
    if (!suspended.get() && !closing.get()) {
      connectionActor ! payload
      sentCounter.addAndGet(payload.size)
      true
    } else {
      false
    }
  }

  override def bytesSent = sentCounter.get()

  override def bytesReceived = receivedCounter.get()

  override def close() = shutdown()

  def shutdown(): Future[Unit] = {
    // compareAndSet lets only the first call start the close sequence; later calls just return
    // closedFuture.
    if (closing.compareAndSet(false, true)) {
      // try a graceful shutdown first
      connectionActor ! "close"

      // wait for connection actor to stop - if successful, that should complete the closing and closed promises (see connectionClosed())
      val f = closingPromise.future.withTimeout(60.seconds)

      // if graceful shutdown fails...
      f.onFailure {
        // After 60 seconds without a close, Tcp.Aborted, itself a ConnectionClosed event, makes
        // the actor run connectionClosed().
        case t: Throwable =>

          // make the connection actor treat the connection as aborted (if it's still around)
          connectionActor ! Tcp.Aborted

      }

      // On timeout closedFuture fails; if connectionClosed() completes it first, this try has no
      // effect.
      closedPromise.tryCompleteWith(f)
    }
    closedFuture
  }
}
