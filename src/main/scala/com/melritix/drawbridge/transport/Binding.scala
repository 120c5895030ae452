package com.melritix.drawbridge.transport

import scala.concurrent.{ Future, Promise }
import scala.util.Success

trait Binding {
  def address: Address

  def listenerPromise: Promise[BindingListener]

  /**
   * Close the binding.
   */
  def close(): Future[Unit]

  /** A future that is redeemed once the binding is closed */
  def closedFuture: Future[Unit]

  /** Predicate to check if the binding is closed */
  def closed: Boolean = closedFuture.value match {
    // A close that failed counts as not closed; only a successful completion returns true.
    case Some(Success(_)) => true
    case _ => false
  }
}
