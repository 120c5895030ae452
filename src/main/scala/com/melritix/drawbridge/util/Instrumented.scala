/*
 * Gives classes that mix it in metrics-scala builders that record into the shared Monitoring
 * registry.
 */
package com.melritix.drawbridge.util

import com.codahale.metrics.MetricRegistry
import com.melritix.commons.monitor.Monitoring
import nl.grons.metrics.scala.{ FutureMetrics, InstrumentedBuilder }

trait Instrumented extends InstrumentedBuilder with FutureMetrics {
  val metricRegistry: MetricRegistry = Monitoring.getRegistry
}
