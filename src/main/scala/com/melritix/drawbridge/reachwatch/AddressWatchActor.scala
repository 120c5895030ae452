/*
 * Tracks which remote addresses currently have a live connection and tells registered watcher
 * actors when each address becomes reachable or unreachable. On start it subscribes to the
 * connection manager and asks for its connection list, and it queues watch requests until that
 * list arrives. It then moves to the accepting state, where watches are added and removed and
 * connection events update the session map. Each change in reachability is sent to every watch on
 * that address.
 */
package com.melritix.drawbridge.reachwatch

import akka.actor._
import akka.dispatch.{RequiresMessageQueue, UnboundedMessageQueueSemantics}
import com.melritix.drawbridge.ConnectionManagerEvent
import com.melritix.drawbridge.ConnectionManagerRequest.{GetConnections, Subscribe}
import com.melritix.drawbridge.reachwatch.AddressWatchActor._
import scala.concurrent.duration._

private[reachwatch] class AddressWatchActor extends Actor with ActorLogging with RequiresMessageQueue[UnboundedMessageQueueSemantics] {
  private val connectionManager = com.melritix.drawbridge.ConnectionManager()(context.system)

  private var addressWatches: Set[AddressWatch] = Set.empty

  /**
   * Maps each connected address to the session key of its current connection; an address is
   * present only while it is connected.
   */
  private var sessions: Map[Address, Int] = Map.empty

  private val notificationSender: ActorRef = null

  /**
   * The subscription is sent before the snapshot request; any event that arrives before the
   * snapshot falls to the catch-all in startingUp and is dropped.
   */
  override def preStart() {
    connectionManager ! Subscribe
    connectionManager ! GetConnections
  }

  override def receive: Receive = startingUp

  /* While starting up, watch requests are retried until the connection list is received from the connection manager */
  private def startingUp: Receive = {
    // Each request is sent back to self every 10 ms until the snapshot arrives, so none is lost,
    // but requests may be handled out of their original order.
    case msg@(_: AddAddressWatch | _: RemoveAddressWatch) =>
      import context.dispatcher
      context.system.scheduler.scheduleOnce(10.milliseconds, self, msg)
    case ConnectionManagerEvent.Connections(connections) =>
      // No watcher is notified here, because watches can only have been added once the actor is in
      // the accepting state.
      connections.foreach(connection => sessions += (connection.address -> connection.sessionKey))
      context.become(accepting)
    case _ =>
  }

  private def accepting: Receive = {
    case AddAddressWatch(watch) => addAddressWatch(watch)
    case RemoveAddressWatch(watch) => removeAddressWatch(watch)
    case Terminated(actorRef) => terminated(actorRef)
    case ConnectionManagerEvent.Connected(connection) =>
      // A known address with a new key (say 5 replaced by 7) counts as a reconnect: watchers get
      // Unreachable, then Reachable with key 7; the same key is ignored.
      if (sessions.contains(connection.address)) {
        if (sessions(connection.address) != connection.sessionKey) {
          sessions += (connection.address -> connection.sessionKey)
          notify(connection.address, (address) => AddressUnreachable(address))
          notify(connection.address, (address) => AddressReachable(address, connection.sessionKey))
        }
      } else {
        sessions += (connection.address -> connection.sessionKey)
        notify(connection.address, (address) => AddressReachable(address, connection.sessionKey))
      }
    case ConnectionManagerEvent.Disconnected(connection, _) =>
      // A disconnect for an address that is not in the map has no effect.
      if (sessions.contains(connection.address)) {
        sessions -= connection.address
        notify(connection.address, (address) => AddressUnreachable(address))
      }
  }

  private def notify(address: Address, msgFactory: Address => Any): Unit = {
    for (watch <- addressWatches if watch.address == address) {
      watch.watcher.tell(msgFactory(address), notificationSender)
    }
  }

  private def addAddressWatch(watch: AddressWatch): Unit = {
    // A duplicate watch is ignored and gets no second initial notification.
    if (!addressWatches(watch)) {
      val watcher = watch.watcher
      val address = watch.address

      log.debug("Watching: [{} -> {}]", watcher.path, address)

      // Death-watching the watcher lets Terminated later clear all of its watches.
      context.watch(watcher)
      addressWatches += watch

      // The new watcher is told the address's current state straight away.
      sessions.get(address) match {
        case Some(sessionKey) => watcher.tell(AddressReachable(address, sessionKey), notificationSender)
        case None => watcher.tell(AddressUnreachable(address), notificationSender)
      }
    }
  }

  private def removeAddressWatch(watch: AddressWatch): Unit = {
    if (addressWatches(watch)) {
      log.debug("Unwatching: [{} -> {}]", watch.watcher.path, watch.address)
      addressWatches -= watch
    }
  }

  private def terminated(actorRef: ActorRef): Unit = {
    // Removes every watch held by the terminated actor, whatever its address.
    addressWatches = addressWatches.filterNot(_.watcher == actorRef)
  }
}

private[reachwatch] object AddressWatchActor {

  private val actorName: String = "AddressReachabilityWatch"

  case class AddressWatch(watcher: ActorRef, address: Address)

  case class AddAddressWatch(watch: AddressWatch)

  case class RemoveAddressWatch(watch: AddressWatch)

  /**
   * Creates the `AddressWatchActor` as a local system actor, using the dispatcher from the reachability watch settings.
   * @return the [[akka.actor.ActorRef]] of the created actor
   */
  def apply(system: ExtendedActorSystem): ActorRef = {
    val settings = new ReachabilityWatchSettings(system.settings.config)
    val props: Props = Props(new AddressWatchActor())
    val configuredProps = settings.configureDispatcher(props).withDeploy(Deploy.local)
    system.systemActorOf(configuredProps, name = actorName)
  }
}
