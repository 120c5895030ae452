/*
 * Keeps a connection to one fixed address alive through the ConnectionManager. On start it
 * subscribes to manager events and asks for the current connections, then connects only if the
 * address is missing. A failed connect, or a dropped connection to this address, schedules a
 * "reconnect" message to itself after the delay, and that message sends another Connect. On stop
 * it asks the manager to disconnect the address.
 */
package com.melritix.drawbridge.util

import akka.actor.{ Actor, ActorLogging, Address, Props }
import com.melritix.drawbridge.ConnectionManagerEvent.{ ConnectFailed, Disconnected, Connections }
import com.melritix.drawbridge.ConnectionManagerRequest.{ Disconnect, Subscribe, GetConnections, Connect }
import com.melritix.drawbridge.ConnectionManager
import scala.concurrent.duration._

object AutoConnectActor {

  def props(address: Address, reconnectDelayMillis: Long): Props = props(address, reconnectDelayMillis.millis)

  def props(address: Address, reconnectDelay: FiniteDuration): Props =
    Props(new AutoConnectActor(address, reconnectDelay))

}

class AutoConnectActor private (address: Address, reconnectDelay: FiniteDuration) extends Actor with ActorLogging {

  implicit val system = context.system
  implicit val ec = context.system.dispatcher

  val connectionManager = ConnectionManager()

  override def preStart() {
    connectionManager ! Subscribe
    connectionManager ! GetConnections
  }

  override def postStop() {
    log.info(s"disconnecting from $address")
    connectionManager ! Disconnect(address)
  }

  override def receive = {
    case Connections(connections) =>
      if (!connections.exists(_.address == address)) {
        reconnectNow()
      }

    // Both fields are ignored, so a failed connect to any address starts a delayed retry here.
    case ConnectFailed(_, _) =>
      log.info(s"connect failed to $address; will retry in $reconnectDelay")
      reconnectWithDelay()

    // Only drops of this actor's own address match; other Disconnected events go unhandled.
    case Disconnected(connection, _) if connection.address == address =>
      log.info(s"connection lost to $address; will retry in $reconnectDelay")
      reconnectWithDelay()

    case "reconnect" => reconnectNow()
  }

  def reconnectNow() {
    log.info(s"initiating connection to $address")
    connectionManager ! Connect(address)
  }

  def reconnectWithDelay() = {
    // The delay is routed back as a message, so each Connect is sent from the actor's own receive.
    system.scheduler.scheduleOnce(reconnectDelay, self, "reconnect")
  }

}
