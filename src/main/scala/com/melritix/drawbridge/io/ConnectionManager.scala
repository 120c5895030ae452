/*
 * Drives one connected socket: once a Register arrives, a reader thread forwards incoming bytes to
 * the handler and a writer thread drains a blocking queue of writes and close commands. Close and
 * ConfirmedClose go through that queue, so they run only after earlier writes, while Abort closes
 * the socket directly. The actor stops itself on any accepted close, on a register timeout, or
 * when either thread ends, and volatile flags shared with both threads decide who closes the
 * socket. The reader reports the final close event to the handler and to whoever asked for the
 * close.
 */
package com.melritix.drawbridge.io

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.{FiniteDuration, _}
import scala.util.control.NonFatal
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import akka.io.Tcp
import akka.util.ByteString
import akka.actor._
import ConnectionManager._

/**
 * INTERNAL API
 */
object ConnectionManager {
  /**
   * If no Register arrives this long after creation, the socket is closed and the actor stops.
   */
  val RegisterTimeoutInterval: FiniteDuration = 5.seconds
  /**
   * Each Received message carries at most this many bytes.
   */
  val ReadBufferSize: Int = 4096

  case object RegisterTimeout

  /**
   * Left ends the writer loop and Right is data to send; sharing one FIFO queue makes a close wait
   * for writes queued before it.
   */
  type WriteRequest = Either[Tcp.CloseCommand, Tcp.Write]

  def WriteRequest(write: Tcp.Write): Right[Nothing, Tcp.Write] = Right(write)
  def WriteRequest(close: Tcp.CloseCommand): Left[Tcp.CloseCommand, Nothing] = Left(close)
}

class ConnectionManager(socket: Socket)
  (implicit blockingExecutionContext: ExecutionContext
) extends Actor with ActorLogging {

  /**
   * Only the actor reads or writes this flag, so it is not volatile; the timeout also sets it so a
   * late Register is rejected.
   */
  var registered = false

  @volatile
  var closing = false

  @volatile
  var closed = false

  @volatile
  var closer: Option[ActorRef] = None

  @volatile
  var closeCommand: Option[Tcp.CloseCommand] = None

  val writeQueue = new LinkedBlockingQueue[WriteRequest]()

  // The timeout is always scheduled; handleRegisterTimeout ignores it once registration happened.
  context.system.scheduler.scheduleOnce(RegisterTimeoutInterval, self, RegisterTimeout)

  override def receive = {
    case register: Tcp.Register ⇒ handleRegister(register)
    case RegisterTimeout ⇒ handleRegisterTimeout()
    case write: Tcp.Write ⇒ handleWrite(write)
    case Tcp.Close ⇒ handleOrderlyClose(Tcp.Close)
    case Tcp.ConfirmedClose ⇒ handleOrderlyClose(Tcp.ConfirmedClose)
    case Tcp.Abort ⇒ handleAbort()
  }

  def handleRegister(register: Tcp.Register) = {
    if (!registered) {
      registered = true

      val id = s"${socket.getLocalAddress}:${socket.getLocalPort} => ${socket.getInetAddress}:${socket.getPort}"
      new Thread(reader(register.handler), s"TcpConnectionManager.ReadTask[$id]").start()
      new Thread(writer(register.handler), s"TcpConnectionManager.WriteTask[$id]").start()
    } else {
      sender() ! Tcp.CommandFailed(register)
    }
  }

  def handleRegisterTimeout() = {
    if (!registered) {
      // we never received a registration and therefore we can not do
      // anything useful anymore.
      registered = true
      closing = true

      // close the socket, ignoring errors
      Future {
        socket.close()
      }

      // stop this actor now
      context.stop(self)
    }
  }

  def handleWrite(write: Tcp.Write) = {
    // Writes before registration or after any close began are refused rather than queued.
    if (!registered || closing) {
      sender() ! Tcp.CommandFailed(write)
    } else {
      writeQueue.put(WriteRequest(write))
    }
  }

  def handleOrderlyClose(close: Tcp.CloseCommand) = {
    if (!registered || closing) {
      sender() ! Tcp.CommandFailed(close)
    } else {
      closing = true
      closer = Some(sender())
      closeCommand = Some(close)
      // The actor stops at once, but the writer thread keeps draining the queue, so earlier writes
      // still go out before the close.
      writeQueue.put(WriteRequest(close))

      // stop this actor now
      context.stop(self)
    }
  }

  def handleAbort() = {
    if (!registered || closing) {
      sender() ! Tcp.CommandFailed(Tcp.Abort)
    } else {
      closing = true
      // Marking closed here stops the threads' onTerminate from scheduling a second close.
      closed = true
      closer = Some(sender())
      closeCommand = Some(Tcp.Abort)

      // close the socket with an abort, ignoring errors
      Future {
        // A zero linger time makes close reset the connection instead of a graceful shutdown.
        socket.setSoLinger(true, 0)
        socket.close()
      }

      // stop this actor now
      context.stop(self)
    }
  }

  def reader(handler: ActorRef) = new Runnable {
    override def run(): Unit = try {
      val in = socket.getInputStream
      val buffer = new Array[Byte](ReadBufferSize)

      while (true) {
        val bytesRead = in.read(buffer, 0, ReadBufferSize)

        // A read of -1 means the peer ended its stream.
        if (bytesRead == -1) {
          onTerminate(None)
          return
        }

        val data = ByteString.fromArray(buffer, 0, bytesRead)
        handler ! Tcp.Received(data)
      }
    } catch {
      case NonFatal(e) ⇒ onTerminate(Some(e))
    }

    def onTerminate(throwable: Option[Throwable]): Unit = {
      if (!closing) {
        // stop this actor now
        closing = true
        context.stop(self)
      }

      if (!closed) {
        closed = true
        // close the socket, ignoring errors
        Future {
          socket.close()
        }
      }

      // A recorded close command wins over an error: after Close, the failing read still yields
      // Closed rather than ErrorClosed.
      val msg = (closeCommand, throwable) match {
        case (Some(Tcp.Close), _) ⇒ Tcp.Closed
        case (Some(Tcp.ConfirmedClose), _) ⇒ Tcp.ConfirmedClosed
        case (Some(Tcp.Abort), _) ⇒ Tcp.Aborted
        case (_, Some(t)) ⇒ Tcp.ErrorClosed(t.getMessage)
        case _ ⇒ Tcp.PeerClosed
      }
      // The reader is done, so the writer blocked on the queue must stop as well.
      writeQueue.put(WriteRequest(Tcp.Abort))
      handler ! msg
      closer.foreach(_ ! msg)
    }
  }

  def writer(handler: ActorRef) = new Runnable {
    override def run(): Unit = try {
      val out = socket.getOutputStream

      while (true) {
        writeQueue.take() match {
          case Right(write) ⇒
            // The ack goes out only after the bytes are flushed.
            out.write(write.data.toArray)
            out.flush()
            if (write.ack != Tcp.NoAck) {
              handler ! write.ack
            }
          // Closing the whole socket ends the reader's blocked read, and the reader then sends the
          // final event.
          case Left(Tcp.Close) ⇒
            closed = true
            // close the socket, ignoring errors
            Future {
              socket.close()
            }
            onTerminate(None)
            return
          // Only output is shut, so the reader keeps delivering data until the peer closes its
          // side, then reports ConfirmedClosed.
          case Left(Tcp.ConfirmedClose) ⇒
            // shutdown output, ignoring errors
            Future {
              socket.shutdownOutput()
            }
            onTerminate(None)
            return
          // Only the reader's onTerminate enqueues Abort; handleAbort closes the socket without
          // using the queue.
          case Left(Tcp.Abort) ⇒
            // The reader has terminated; nothing more can be written.
            onTerminate(None)
            return
          case unhandled ⇒
            log.error(s"unhandled request: $unhandled")
        }
      }
    } catch {
      case NonFatal(e) ⇒ onTerminate(Some(e))
    }

    // Unlike the reader's version, this sends no message; the final event comes from the reader.
    def onTerminate(throwable: Option[Throwable]): Unit = {
      if (!closing) {
        // stop this actor now
        closing = true
        context.stop(self)
      }

      if (!closed) {
        closed = true
        // close the socket, ignoring errors
        Future {
          socket.close()
        }
      }

      // Writes still queued are dropped without acks.
      writeQueue.clear()
    }
  }
}
