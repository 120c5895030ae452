/*
 * Wraps a bound socket whose close is delegated to the bind actor, which completes the shared
 * closed promise.
 */
package com.melritix.drawbridge.transport

import akka.actor._
import scala.concurrent._

class SocketBinding(val address: Address, val listenerPromise: Promise[BindingListener], socketBindActor: ActorRef) extends Binding {
  private val closedPromise = Promise[Unit]()
  val closedFuture: Future[Unit] = closedPromise.future

  /**
   * Repeated calls return the same future.
   */
  override def close(): Future[Unit] = {
    socketBindActor ! SocketTransport.Close(closedPromise)
    closedFuture
  }
}
