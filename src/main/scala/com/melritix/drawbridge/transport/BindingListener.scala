package com.melritix.drawbridge.transport

import java.util.concurrent.atomic.AtomicInteger

import com.melritix.commons.concurrent.SerializingExecutor
import com.melritix.drawbridge.Utils
import com.melritix.drawbridge.Utils.logFailure
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.{ ExecutionContext, Future }

trait BindingListener {

  /**
   * Notify this listener of new events on the binding to which it is attached.
   */
  def notify(event: BindingEvent): Unit

}

object BindingListener extends LazyLogging {

  /**
   * Shared counter that gives each proxy's executor a distinct name.
   */
  private val dispatcherId = new AtomicInteger

  /**
   * Returns a BindingListener that asynchronously dispatches callbacks
   * through its own serializing executor.
   */
  def asyncDispatcherProxy(listener: BindingListener): BindingListener = new BindingListener() {
    // Each proxy owns its own serializing executor, so callbacks to the wrapped listener run one
    // at a time without blocking the caller.
    private val ec: ExecutionContext = Utils.makeExecutionContext(
      new SerializingExecutor(s"BindingListenerDispatcher-${dispatcherId.incrementAndGet()}"),
      logger
    )

    override def notify(event: BindingEvent): Unit = Future {
      // The returned Future is discarded, so failures are only seen through logFailure.
      logFailure("binding listener")(listener.notify(event))
    }(ec)
  }
}
