/*
 * Defines the callback through which connections report events, plus a wrapper that hands delivery
 * off to a per-listener serializing executor, so events keep their order without blocking the
 * notifier.
 */
package com.melritix.drawbridge.transport

import java.util.concurrent.atomic.AtomicInteger

import com.melritix.commons.concurrent.SerializingExecutor
import com.melritix.drawbridge.Utils
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.{ExecutionContext, Future}

trait ConnectionListener {
  def notify(event: ConnectionEvent): Unit
}

object ConnectionListener extends LazyLogging {

  /**
   * Shared counter that gives each proxy's executor a distinct name, such as
   * ConnectionListenerDispatcher-1 for the first proxy and -2 for the next.
   */
  private val dispatcherId = new AtomicInteger

  // Delivers events to the wrapped listener asynchronously, one at a time, on its own serializing executor.
  def asyncDispatcherProxy(listener: ConnectionListener): ConnectionListener = new ConnectionListener {
    private implicit val ec: ExecutionContext = Utils.makeExecutionContext(new SerializingExecutor(s"ConnectionListenerDispatcher-${dispatcherId.incrementAndGet()}"), logger)

    // Returns without waiting for the listener; a failure from the wrapped listener goes through
    // Utils.logFailure rather than back to the caller.
    override def notify(event: ConnectionEvent): Unit = Future {
      Utils.logFailure("connection listener") {
        listener.notify(event)
      }
    }
  }
}
