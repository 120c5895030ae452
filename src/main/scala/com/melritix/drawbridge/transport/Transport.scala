package com.melritix.drawbridge.transport

import scala.concurrent.duration._
import scala.concurrent.Future
import scala.language.postfixOps

trait Transport {
  /**
   * Both calls complete asynchronously, and each timeout defaults to 60 seconds.
   */
  def connect(address: Address, connectTimeout: FiniteDuration = 60 seconds): Future[Connection]

  def bind(address: Address, bindTimeout: FiniteDuration = 60 seconds): Future[Binding]
}

object Transport {
  // Maximum time to wait for the listener promise to be fulfilled
  val ListenerPromiseTimeout = 5 second
  // Longest wait between retries of a write the underlying connection refused
  val MaxWriteRetryDelay = 1 second
}
