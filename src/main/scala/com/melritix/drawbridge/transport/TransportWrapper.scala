/*
 * Wraps a Transport so that connections from connect, and inbound connections reported by bind,
 * pass through a given function before anyone sees them. BindingWrapper and ConnectionWrapper
 * forward every call to what they wrap, and by default they hand out the underlying
 * listenerPromise itself. When a wrap is given, they hand out a fresh promise instead. Once that
 * promise completes, the underlying promise is completed with the wrapped listener behind an async
 * dispatcher proxy, so events reach the caller's listener only through the wrapper.
 */
package com.melritix.drawbridge.transport

import com.melritix.drawbridge.util.RequiresInit
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent._
import com.melritix.drawbridge.Utils._
import scala.concurrent.ExecutionContext.Implicits._
import akka.util.ByteString
import com.melritix.drawbridge.transport.BindingEvent.InboundConnection
import scala.concurrent.duration._
import scala.util.{Failure, Success}

class TransportWrapper(transport: Transport, wrapBinding: Binding => Binding, wrapConnection: Connection => Connection) extends Transport {
  override def bind(address: Address, bindTimeout: FiniteDuration = 60.seconds): Future[Binding] = {
    transport.bind(address, bindTimeout) map wrapBinding
  }

  override def connect(address: Address, connectTimeout: FiniteDuration = 60.seconds): Future[Connection] = {
    transport.connect(address, connectTimeout) map wrapConnection
  }

  /**
   * Builds the binding wrap from wrapConnection, so accepted connections get the same wrapping as
   * outbound ones.
   */
  def this(transport: Transport, wrapConnection: Connection => Connection) =
    this(transport, BindingWrapper.wrap(_, wrapConnection), wrapConnection)
}

object BindingWrapper {
  def wrap(binding: Binding, wrapConnection: Connection => Connection): BindingWrapper = {
    new BindingWrapper(binding, Some((bindingListener: BindingListener) => new BindingListener {
      def notify(event: BindingEvent) {
        event match {
          // Wrapping and delivery run in a Future on the global context, so notify returns without
          // waiting for the caller's listener.
          case InboundConnection(connection) => Future(bindingListener.notify(InboundConnection(wrapConnection(connection))))
        }
      }
    }))
  }
}

class BindingWrapper(
                      binding: Binding,
                      wrapListener: Option[BindingListener => BindingListener] = None) extends Binding {

  override def address: Address = binding.address

  override def closedFuture: Future[Unit] = binding.closedFuture

  override def close(): Future[Unit] = binding.close()

  /**
   * With a wrap, the listener the caller supplies reaches the underlying binding only after
   * wrapping. A failed outer promise fails the underlying one with the same error.
   */
  override val listenerPromise: Promise[BindingListener] = wrapListener match {
    case Some(wrap) =>
      val promise = Promise[BindingListener]()
      promise.future.onComplete {
        case Success(listener) => binding.listenerPromise.success(BindingListener.asyncDispatcherProxy(wrap(listener)))
        case Failure(e) => binding.listenerPromise.failure(e)
      }
      promise

    case None =>
      binding.listenerPromise
  }
}

class ConnectionWrapper(protected val underlying: Connection) extends Connection with RequiresInit with LazyLogging {
  override def role: ConnectionRole = underlying.role

  override def localAddress: Address = underlying.localAddress

  override def remoteAddress: Address = underlying.remoteAddress

  override def closedFuture: Future[Unit] = underlying.closedFuture

  override def close(): Future[Unit] = underlying.close()

  override def write(payload: ByteString): Boolean = underlying.write(payload)

  override def bytesSent: Long = underlying.bytesSent

  override def bytesReceived: Long = underlying.bytesReceived

  protected def createListener: Option[ConnectionListener] = None

  protected def wrapListener: Option[ConnectionListener => ConnectionListener] = None

  /**
   * With createListener, the wrapper's own listener receives the underlying events, and the value
   * of the returned promise is never passed on; only its timeout is watched. With wrapListener,
   * the caller's listener is wrapped. With neither, the underlying promise is shared.
   */
  override val listenerPromise: Promise[ConnectionListener] = {
    (createListener, wrapListener) match {
      case (Some(listener), _) =>
        onInit {
          // trySuccess leaves an underlying promise that is already completed as it is, instead of
          // throwing.
          underlying.listenerPromise.trySuccess(ConnectionListener.asyncDispatcherProxy(listener))
        }
        val promise = Promise[ConnectionListener]()
        // Close the connection if nobody completes the promise in time
        promise.future.withTimeout(Transport.ListenerPromiseTimeout).onFailure {
          case e: Throwable =>
            logger.warn("Connection listener promise timeout", e)
            onInit {
              close()
            }
        }(ExecutionContext.global)
        promise

      case (None, Some(wrap)) =>
        val promise = Promise[ConnectionListener]()
        onInit {
          promise.future.onComplete {
            case Success(listener) => underlying.listenerPromise.trySuccess(ConnectionListener.asyncDispatcherProxy(wrap(listener)))
            case Failure(e) => underlying.listenerPromise.failure(e)
          }
        }
        promise

      case _ =>
        underlying.listenerPromise
    }
  }

}
