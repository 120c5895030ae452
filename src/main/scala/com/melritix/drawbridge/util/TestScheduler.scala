/*
 * Measures how evenly a repeating scheduler task fires at a 10-microsecond interval: each tick
 * records the gap since the previous tick, and about once per second the average gap and tick
 * count are printed and the window resets.
 */
package com.melritix.drawbridge.util

import akka.event.NoLogging
import com.melritix.commons.concurrent.SequentialNameThreadFactory
import com.typesafe.config.ConfigFactory

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

object TestScheduler extends App {
  val config         = ConfigFactory.load()
  val tf             = new SequentialNameThreadFactory("thread")
  val scheduler      = new ScheduledThreadPoolExecutorScheduler(config, NoLogging, tf)
  val delay          = 10.micros

  val cancellable    = scheduler.schedule(delay, delay)(tick)

  var lastNanos: Long = 0L
  var count = 0
  var totalElapsedNanos = 0L

  var lastLogTimeNanos = 0L

  private def tick(): Unit = {
    val now = System.nanoTime()

    // The first tick only sets the baselines, so it adds no gap or count.
    if (lastNanos == 0L) {
      lastNanos = now
      lastLogTimeNanos = now
    }
    else {
      val elapsedNanos = now - lastNanos
      lastNanos = now

      count += 1
      totalElapsedNanos += elapsedNanos

      // A window lasts one second, which is 1,000,000,000 ns.
      if (lastLogTimeNanos + 1000 * 1000 * 1000 < now) {
        // The count is at least 1 here, so the division is never by zero.
        val averageElapsedNanos = totalElapsedNanos / count
        println(f"average elapsed time: $averageElapsedNanos%,d ns; count = $count%,d")

        lastLogTimeNanos = now
        count = 0
        totalElapsedNanos = 0L
      }
    }
  }
}
