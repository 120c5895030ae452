/*
 * Tracks which actors watch which other actors and passes reachability changes of the watchees'
 * nodes on to their watchers. AddWatch and RemoveWatch messages maintain the watch pairs. Every
 * watcher and each local watchee is death-watched through the actor context. Remote watchees are
 * registered with the connection manager, and their addresses with the address watch actor.
 * Address reachability events fan out as Reachable or Unreachable to each watch whose watchee is
 * at that address. Termination events drop every watch involving the dead actor. Four sets hold
 * the state and must stay in step: watches, distinct watchees, watched addresses and the reachable
 * subset of those addresses.
 */
package com.melritix.drawbridge.reachwatch

import akka.actor._
import akka.dispatch.{ RequiresMessageQueue, UnboundedMessageQueueSemantics }
import akka.drawbridge.AkkaAccess
import com.melritix.drawbridge.ControlMessage.{ RemoteTerminated, AddRemoteWatch }
import com.melritix.drawbridge.ConnectionManager
import com.melritix.drawbridge.reachwatch.AddressWatchActor.{ RemoveAddressWatch, AddAddressWatch, AddressWatch }

private[reachwatch] object ActorWatchActor {
  private val actorName: String = "ActorReachabilityWatch"

  case class Watch(watcher: ActorRef, watchee: ActorRef)
  case class AddWatch(watch: Watch, autoUnwatch: Boolean)
  case class RemoveWatch(watch: Watch)

  /**
   * Creates the actor as a local-only system actor under a fixed name, so only one can exist per
   * actor system.
   */
  def apply(system: ExtendedActorSystem, addressWatchActor: ActorRef) = {
    val props = Props(new ActorWatchActor(addressWatchActor)).withDeploy(Deploy.local)
    system.systemActorOf(props, actorName)
  }

}

private[reachwatch] class ActorWatchActor(addressWatch: ActorRef) extends Actor with ActorLogging with RequiresMessageQueue[UnboundedMessageQueueSemantics] {
  import ActorWatchActor._

  private val connectionManager: ActorRef = ConnectionManager()(context.system)
  /**
   * Each watcher/watchee pair counts once, however many AddWatch messages repeat it.
   */
  private var watches: Set[Watch] = Set.empty
  private var watchees: Set[ActorRef] = Set.empty
  /**
   * Watches in this set are dropped the first time their watchee's address is reported
   * unreachable.
   */
  private var autoUnwatchWatches: Set[Watch] = Set.empty

  private var watchingAddresses: Set[Address] = Set.empty
  /**
   * Always a subset of watchingAddresses.
   */
  private var reachableAddresses: Set[Address] = Set.empty
  private val notificationSender: ActorRef = null

  override def postStop(): Unit = {
    super.postStop()
    log.warning(s"${ActorWatchActor.actorName} stopped")
  }

  def receive: PartialFunction[Any, Unit] = {
    case AddWatch(watch, autoUnwatch)       => addWatch(watch, autoUnwatch)
    case RemoveWatch(watch)                 => removeWatch(watch)
    case Terminated(actorRef)               => terminated(actorRef)
    case RemoteTerminated(watchee)          => terminated(watchee)
    case AddressUnreachable(address)        => unreachable(address)
    case AddressReachable(address, _)       => reachable(address)
  }

  // Node unreachable
  private def unreachable(address: Address) = {
    // Acts only on a change of state, so repeated or unwatched-address events send nothing.
    if (watchingAddresses(address) && reachableAddresses(address)) {
      reachableAddresses -= address
      addressReachChanged(address, reachable = false)
    }
  }

  // Node reachable
  private def reachable(address: Address) = {
    log.debug("reachable watchingAddresses [{}] reachableAddresses[{}]", watchingAddresses, reachableAddresses)
    if (watchingAddresses(address) && !reachableAddresses(address)) {
      reachableAddresses += address
      addressReachChanged(address, reachable = true)
    }
  }

  // Handle address reachable state changed
  private def addressReachChanged(address: Address, reachable: Boolean) = {
    log.debug("addressReachChanged watches [{}]", watches)
    // Watches are matched by their watchee's remote address. Local watchees have none and are
    // never notified here.
    for (
      watch <- watches;
      watcheeAddress <- AkkaAccess.getRemoteAddressOption(watch.watchee);
      if watcheeAddress == address
    ) {
      watch.watcher.tell(if (reachable) Reachable(watch.watchee) else Unreachable(watch.watchee, terminated = false), notificationSender)
      // The loop walks the set value taken when it started, so removing watches inside it does not
      // change which watches are visited.
      if (!reachable && autoUnwatchWatches(watch)) {
        // This is an auto unwatch Watch, remove the watch
        removeWatch(watch)
      }
    }
  }

  //
  // Watch/Unwatch management
  //
  private def addWatch(watch: Watch, autoUnwatch: Boolean) = {

    // Re-adding a known watch with autoUnwatch false clears its auto-unwatch flag. With true, a
    // known watch is left unchanged.
    if (!autoUnwatch) {
      autoUnwatchWatches -= watch
    }

    val remoteAddressOption = AkkaAccess.getRemoteAddressOption(watch.watchee)

    // We don't know yet this watch, add it
    if (!watches(watch)) {
      log.debug("Watching: [{} -> {}]", watch.watcher.path, watch.watchee.path)
      // Watching the watcher makes its death arrive as Terminated, which drops all its watches.
      context.watch(watch.watcher)
      watches += watch
      if (autoUnwatch) {
        autoUnwatchWatches += watch
      }

      // We don't know yet the watchee, watch it and its node
      if (!watchees(watch.watchee)) {
        remoteAddressOption match {
          case Some(_) => connectionManager.tell(AddRemoteWatch(watch.watchee), self)
          case None    => context.watch(watch.watchee)
        }
        watchees += watch.watchee

        remoteAddressOption foreach { address =>
          if (!watchingAddresses(address)) {
            watchingAddresses += address
            // A newly watched address is assumed reachable until an AddressUnreachable event
            // arrives.
            reachableAddresses += address
            addressWatch.tell(AddAddressWatch(AddressWatch(self, address)), self)
          }
        }
      }
    }

    // If we already know the address is unreachable, notify
    remoteAddressOption foreach { address =>
      // Runs for new and known watches alike, so a watcher added while the address is down is told
      // at once.
      if (!reachableAddresses(address)) {
        watch.watcher.tell(Unreachable(watch.watchee, terminated = false), notificationSender)
        if (autoUnwatchWatches(watch)) { // This is an auto unwatch Watch, remove the watch
          removeWatch(watch)
        }
      }
    }
  }

  private def removeWatch(watch: Watch) = {
    if (watches(watch)) {
      log.debug("Unwatching: [{} -> {}]", watch.watcher.path, watch.watchee.path)
      watches -= watch
      autoUnwatchWatches -= watch
      // The watchee is released only when its last watch goes.
      if (!watches.exists(w => w.watchee == watch.watchee)) {
        // Unwatch watchee if no more watches needed
        removeWatchee(watch.watchee)
      }
    }
  }

  private def terminated(actorRef: ActorRef) = {
    // Remove watches and notifies
    watches --= watches.collect {
      case w @ Watch(watcher, watchee) if watcher == actorRef || watchee == actorRef =>
        if (watcher != actorRef) {
          watcher.tell(Unreachable(watchee, terminated = true), notificationSender)
        }
        w
    }

    autoUnwatchWatches --= autoUnwatchWatches.filter(w => w.watcher == actorRef || w.watchee == actorRef)

    // If no more watches for this watchee, unwatch it
    (watchees -- watches.map(_.watchee)).foreach(removeWatchee)
  }

  private def removeWatchee(watchee: ActorRef) = {
    if (watchees(watchee)) {
      watchees -= watchee
      val addressOption = AkkaAccess.getRemoteAddressOption(watchee)
      addressOption foreach { address =>
        // The address stays watched while any remaining watch has a watchee on the same address.
        if (!watches.exists(w => AkkaAccess.getRemoteAddressOption(w.watchee) == addressOption)) {
          // Unwatch address if no more watchee on this address
          log.debug("Unwatched last watchee of address: [{}]", address)
          watchingAddresses -= address
          reachableAddresses -= address
          addressWatch.tell(RemoveAddressWatch(AddressWatch(self, address)), self)
        }
      }
    }
  }
}
