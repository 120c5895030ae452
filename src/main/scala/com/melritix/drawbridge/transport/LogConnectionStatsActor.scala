/*
 * Periodically logs connection statistics gathered from the connection manager. A repeating timer
 * asks for the connection list and pipes the reply back to this actor. Each Connections reply logs
 * a count and sends one stats request per connection address. Each per-address reply is logged on
 * its own, as a no-stats line or as totals plus the busiest local and remote peers.
 */
package com.melritix.drawbridge.transport

import akka.actor._
import akka.pattern.{ask, pipe}
import akka.util.Timeout
import com.melritix.drawbridge.ConnectionManagerEvent.{NoConnectionStats, ConnectionStats, Connections}
import com.melritix.drawbridge.{ConnectionManager, ConnectionManagerRequest}
import scala.concurrent.duration._

object LogConnectionStatsActor {
  def props(logInterval: FiniteDuration): Props = Props(new LogConnectionStatsActor(logInterval))
  private val ShowPeerStats = true
  private val ShowPeerStatsTopN = 5
}

class LogConnectionStatsActor private (logInterval: FiniteDuration) extends Actor with ActorLogging {
  import LogConnectionStatsActor._
  import ConnectionManagerRequest._

  implicit val system = context.system
  implicit val ec = system.dispatcher
  implicit val timeout = Timeout(1.second)

  val connectionManager = ConnectionManager()

  // The first tick fires after one logInterval, then every logInterval; each ask is bounded by the
  // one-second implicit timeout.
  context.system.scheduler.schedule(logInterval, logInterval) {
      connectionManager ? GetConnections pipeTo self
  }

  def receive = {
    case Connections(connections) =>
      log.info(s"${connections.size} connections:")
      connections.foreach(c => connectionManager ! GetConnectionStats(c.address))

    case NoConnectionStats(address) =>
      log.info(s"  $address::  no stats")

    // A ConnectionStats whose messageStats is null matches no case here.
    case ConnectionStats(address, physicalAddress, messageStats, messagesPending, roundTripTime, localPeerStats, remotePeerStats) if messageStats != null =>
      // Appends the physical address in parentheses when present: Some(x) gives " (x)", and None
      // gives nothing.
      val physAddress = physicalAddress.map(" (" + _ + ")").getOrElse("")
      log.info(f"$address$physAddress :: messages sent: ${messageStats.messagesSent}%,d; messages received: ${messageStats.messagesReceived}%,d; "
        + f"bytes sent: ${messageStats.bytesSent}%,d; bytes received: ${messageStats.bytesReceived}%,d; "
        + f"messages pending: $messagesPending%,d; round trip time: $roundTripTime")
      if (ShowPeerStats) {
        // Negating bytesSent sorts in descending order, so peers with 300, 500 and 100 bytes come
        // out as 500, 300, 100 before the first five are kept.
        val topLocalPeerBySent = localPeerStats.toSeq.sortBy(p => -p._2.bytesSent).take(ShowPeerStatsTopN)
        // The header always names five even when fewer peers exist, e.g. "Top 5 of 3" followed by
        // three lines.
        log.info(s"  Top $ShowPeerStatsTopN of ${localPeerStats.size} local peers by bytes sent:")
        topLocalPeerBySent.map { case (peer, stats) =>
          log.info(f"    $peer :: messages sent: ${stats.messagesSent}%,d; messages received: ${stats.messagesReceived}%,d; "
            + f"bytes sent: ${stats.bytesSent}%,d; bytes received: ${stats.bytesReceived}%,d")
        }
        val topRemotePeerByReceived = remotePeerStats.toSeq.sortBy(p => -p._2.bytesReceived).take(ShowPeerStatsTopN)
        log.info(s"  Top $ShowPeerStatsTopN of ${remotePeerStats.size} remote peers by bytes received:")
        topRemotePeerByReceived.map { case (peer, stats) =>
          log.info(f"    $peer :: messages sent: ${stats.messagesSent}%,d; messages received: ${stats.messagesReceived}%,d; "
            + f"bytes sent: ${stats.bytesSent}%,d; bytes received: ${stats.bytesReceived}%,d")
        }
      }
  }
}
