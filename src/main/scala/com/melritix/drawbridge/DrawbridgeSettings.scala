/*
 * Reads the drawbridge section of a Typesafe Config eagerly into typed values when constructed, so
 * a missing key or an out-of-range value throws at construction rather than on first use.
 * Durations are read as milliseconds, and the timeouts, flush wait and backoff must all be
 * positive.
 */
package com.melritix.drawbridge

import akka.ConfigurationException
import akka.actor.Props
import akka.event.Logging.levelFor
import akka.util.{ Helpers, Timeout }
import akka.util.Helpers.Requiring
import com.melritix.drawbridge.transport.TransportSettings
import com.melritix.drawbridge.util.ConfigUtils._
import com.typesafe.config.Config

import scala.concurrent.duration._

final class DrawbridgeSettings(val config: Config) {

  val LogReceive: Boolean =
    config.getBoolean("drawbridge.log-received-messages")

  val LogSend: Boolean =
    config.getBoolean("drawbridge.log-sent-messages")

  val VerifySerializedMessages: Boolean =
    config.getBoolean("drawbridge.verify-serialized-messages")

  val RemoteLifecycleEventsLogLevel: akka.event.Logging.LogLevel = {
    // "on" maps to DebugLevel; any other value must be a level name that levelFor recognises (for
    // example "warning" gives WarningLevel), otherwise configuration fails.
    Helpers.toRootLowerCase(config.getString("drawbridge.log-remote-lifecycle-events")) match {
      case "on" => akka.event.Logging.DebugLevel
      case other => levelFor(other) match {
        case Some(level) => level
        case _ => throw new ConfigurationException("Logging level must be one of (on, off, debug, info, warning, error)")
      }
    }
  }

  val Dispatcher: String =
    config.getString("drawbridge.use-dispatcher")

  def configureDispatcher(props: Props): Props =
    // An empty use-dispatcher string leaves props on their current dispatcher; otherwise props are
    // pointed at the named dispatcher.
    if (Dispatcher.isEmpty) props else props.withDispatcher(Dispatcher)

  val ShutdownTimeout: Timeout =
    new Timeout(config.getMillisDuration("drawbridge.shutdown-timeout")).requiring(
      _.duration > Duration.Zero, "shutdown-timeout must be > 0")

  val FlushWait: FiniteDuration = config.getMillisDuration("drawbridge.flush-wait-on-shutdown").requiring(
    (fw: FiniteDuration) => fw > Duration.Zero, "flush-wait-on-shutdown must be > 0")

  val StartupTimeout: Timeout =
    new Timeout(config.getMillisDuration("drawbridge.startup-timeout")).requiring(
      _.duration > Duration.Zero, "startup-timeout must be > 0")

  val BackoffPeriod: FiniteDuration =
    config.getMillisDuration("drawbridge.backoff-interval").requiring(
      _ > Duration.Zero, "backoff-interval must be > 0")

  /**
   * "off" or "false", in any case, disables the threshold by using Int.MaxValue; any other value
   * is read again as an integer, so a non-numeric string throws.
   */
  val LogBufferSizeExceeding: Int = config.getString("drawbridge.log-buffer-size-exceeding").toLowerCase match {
    case "off" | "false" => Int.MaxValue
    case _ => config.getInt("drawbridge.log-buffer-size-exceeding")
  }

  val CommandAckTimeout: Timeout =
    new Timeout(config.getMillisDuration("drawbridge.command-ack-timeout")).requiring(
      _.duration > Duration.Zero, "command-ack-timeout must be > 0")

  /**
   * Parsed from the drawbridge.transport subsection, which must therefore be present.
   */
  val TransportSettings = new TransportSettings(config.getConfig("drawbridge.transport"))
}
