/*
 * Adds getMillisDuration and getNanosDuration to Typesafe Config via an implicit class, reading a
 * duration at a path in one unit and wrapping it as a FiniteDuration.
 */
package com.melritix.drawbridge.util

import java.util.concurrent.TimeUnit

import com.typesafe.config.Config

import scala.concurrent.duration.{ Duration, FiniteDuration }

object ConfigUtils {

  implicit class ConfigOps(config: Config) {

    def getMillisDuration(path: String): FiniteDuration = getDuration(path, TimeUnit.MILLISECONDS)

    def getNanosDuration(path: String): FiniteDuration = getDuration(path, TimeUnit.NANOSECONDS)

    private def getDuration(path: String, unit: TimeUnit): FiniteDuration =
      Duration(config.getDuration(path, unit), unit)
  }
}
