/*
 * In-memory binding whose close removes its address from the registry and completes closedFuture.
 */
package com.melritix.drawbridge.transport

import scala.concurrent.{ Future, Promise }

class InMemBinding(val address: Address,
                   val listenerPromise: Promise[BindingListener],
                   registry: InMemConnectionRegistry) extends Binding {

  private val closedPromise: Promise[Unit] = Promise()

  override def closedFuture: Future[Unit] = closedPromise.future

  override def close(): Future[Unit] = {
    registry.unbind(address)
    // trySuccess lets close be called repeatedly without throwing, though unbind runs on every
    // call.
    closedPromise.trySuccess(())
    closedFuture
  }

}
