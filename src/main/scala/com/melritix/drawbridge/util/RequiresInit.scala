package com.melritix.drawbridge.util

import java.util.concurrent.atomic.AtomicInteger

import com.melritix.commons.concurrent.SerializingExecutor
import com.melritix.drawbridge.Utils
import com.melritix.drawbridge.Utils.{ FutureExtensions, SerializingFuture }
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.{ ExecutionContext, Promise }
import scala.util.Try

object RequiresInit {
  /**
   * Shared by all instances, so each executor gets a distinct name.
   */
  val nextExecutorId = new AtomicInteger(0)
}

/**
  * Provides an "init" lifecycle method.
  */
trait RequiresInit extends LazyLogging {
  /**
   * Each instance gets its own serializing executor, and every onInit callback runs on it.
   */
  implicit private val ec: ExecutionContext = Utils.makeExecutionContext(
    new SerializingExecutor(s"Executor-RequiresInit-${RequiresInit.nextExecutorId.incrementAndGet()}"),
    logger
  )

  private val initPromise: Promise[Unit] = Promise()
  private val serializingInitFuture: SerializingFuture[Unit] = initPromise.future.toSerializing

  // This method will be called after the object is initialized. You can count on the fact that
  // it is called within a serialized execution context.
  def onInit(f: => Unit): Unit = serializingInitFuture.foreach { _ =>
    Utils.logFailure()(f)
  }

  /**
    * Marks this object as initialized, running the callbacks registered with onInit.
    */
  def init(): this.type = {
    // Completing an already completed promise throws IllegalStateException, so init() may be
    // called only once.
    initPromise.complete(Try(()))
    this
  }
}
