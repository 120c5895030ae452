/*
 * Reads the batch size limits and the maximum delay from the drawbridge.transport.batching config
 * section, and fails at construction if any of them is not positive.
 */
package com.melritix.drawbridge.transport

import akka.util.Helpers._
import com.melritix.drawbridge.util.ConfigUtils._
import com.typesafe.config.Config

import scala.concurrent.duration._

final class BatchingSettings(val config: Config) {
  /**
   * If the section is missing, getConfig throws, so construction fails before any setting is read.
   */
  private val batchingConfig = config.getConfig("drawbridge.transport.batching")

  val minBatchSize: Int = batchingConfig.getInt("min-batch-size")
    .requiring(_ > 0, "min-batch-size must be > 0")

  val maxBatchSize: Int = batchingConfig.getInt("max-batch-size")
    .requiring(_ > 0, "max-batch-size must be > 0")

  val maxDelay: FiniteDuration = batchingConfig.getMillisDuration("max-delay-millis")
    .requiring(_ > Duration.Zero, "max-delay-millis must be > 0")
}
