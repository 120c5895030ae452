package com.melritix.drawbridge.reachwatch

import akka.actor._
import akka.drawbridge.AkkaAccess
import akka.event.Logging

object ReachabilityWatch extends ExtensionId[ReachabilityWatchExtension] with ExtensionIdProvider {
  /**
   * Returning this object lets the extension be loaded by name from configuration as well as
   * through extension(this).
   */
  override def lookup() = ReachabilityWatch

  override def createExtension(system: ExtendedActorSystem) = new ReachabilityWatchExtension(system)

  /**
   * Watch an actor for reachability. When the node hosting the watchee becomes
   * unreachable, a {{{Unreachable}}} message will be sent to the watcher.
   * The watch is not removed automatically; use {{{unwatchActor}}} to remove
   * an established watch.
   * The watcher (the context's own actor) must be local to this node.
   *
   * Note that this watch introduces new failure cases that may have to be dealt with.
   * Namely, when the watched actor is on a node that becomes unreachable rather than
   * terminated or working correctly.
   */
  def watchActor(context: ActorContext, watchee: ActorRef): Unit =
    // Defaults autoUnwatch to false, so the watch stays until unwatchActor is called.
    context.system.extension(this).watch(context.self, watchee, false)

  /**
   * Watch an actor for reachability, optionally removing the watch automatically.
   * The watcher (the context's own actor) must be local to this node.
   */
  def watchActor(context: ActorContext, watchee: ActorRef, autoUnwatch: Boolean): Unit =
    context.system.extension(this).watch(context.self, watchee, autoUnwatch)

  def unwatchActor(context: ActorContext,
                   watchee: ActorRef): Unit = context.system.extension(this).unwatch(context.self, watchee)

  def watchActor(system: ActorSystem, watcher: ActorRef, watchee: ActorRef): Unit =
    system.extension(this).watch(watcher, watchee, false)

  def watchActor(system: ActorSystem, watcher: ActorRef, watchee: ActorRef, autoUnwatch: Boolean): Unit =
    system.extension(this).watch(watcher, watchee, autoUnwatch)

  def unwatchActor(system: ActorSystem, watcher: ActorRef, watchee: ActorRef): Unit =
    system.extension(this).unwatch(watcher, watchee)

  /**
   * Watch an address for reachability. When the remote address is unreachable,
   * a [[com.melritix.drawbridge.reachwatch.AddressUnreachable]] message will be sent to the watcher.
   * When the remote address becomes reachable again,
   * a [[com.melritix.drawbridge.reachwatch.AddressReachable]] message will be sent to the watcher.
   * The watcher specified must be local to this node.
   */
  def watchAddress(context: ActorContext, address: Address): Unit =
    context.system.extension(this).watch(context.self, address)

  def unwatchAddress(context: ActorContext,
                     address: Address): Unit = context.system.extension(this).unwatch(context.self, address)

  def watchAddress(system: ActorSystem, watcher: ActorRef, address: Address): Unit =
    system.extension(this).watch(watcher, address)

  def unwatchAddress(system: ActorSystem, watcher: ActorRef, address: Address): Unit =
    system.extension(this).unwatch(watcher, address)
}

/**
 * Akka creates one instance per actor system, so the two watcher actors below are shared by every
 * caller in that system.
 */
class ReachabilityWatchExtension(system: ExtendedActorSystem) extends Extension {
  private val log = Logging(system, "ReachabilityWatch")
  log.info("initializing reachability watch extension")

  private val addressWatch: ActorRef = AddressWatchActor(system)
  /**
   * Must stay after addressWatch: vals initialise in order, so moving it up would hand the actor
   * watcher a null address-watcher ref.
   */
  private val actorWatch: ActorRef = ActorWatchActor(system, addressWatch)

  def watch(watcher: ActorRef, watchee: ActorRef, autoUnwatch: Boolean): Unit = {
    // Checked on the caller's thread, so a remote watcher or null watchee throws
    // IllegalArgumentException here and no message is sent.
    require(AkkaAccess.isLocal(watcher), "watcher must be local")
    require(watchee != null, "watchee is null")
    // Asynchronous tell: the watch is registered only when actorWatch processes the message, not
    // by the time this returns.
    actorWatch ! ActorWatchActor.AddWatch(ActorWatchActor.Watch(watcher, watchee), autoUnwatch)
  }

  def unwatch(watcher: ActorRef, watchee: ActorRef): Unit = {
    require(AkkaAccess.isLocal(watcher), "watcher must be local")
    require(watchee != null, "watchee is null")
    actorWatch ! ActorWatchActor.RemoveWatch(ActorWatchActor.Watch(watcher, watchee))
  }

  def watch(watcher: ActorRef, address: Address): Unit = {
    require(AkkaAccess.isLocal(watcher), "watcher must be local")
    require(address != null, "address is null")
    // Address watches go straight to addressWatch and bypass actorWatch; they carry no autoUnwatch
    // flag.
    addressWatch ! AddressWatchActor.AddAddressWatch(AddressWatchActor.AddressWatch(watcher, address))
  }

  def unwatch(watcher: ActorRef, address: Address): Unit = {
    require(AkkaAccess.isLocal(watcher), "watcher must be local")
    require(address != null, "address is null")
    addressWatch ! AddressWatchActor.RemoveAddressWatch(AddressWatchActor.AddressWatch(watcher, address))
  }
}

/**
 * The node hosting the ActorRef is believed to be unreachable.
 */
case class Unreachable(actorRef: ActorRef, terminated: Boolean)

/**
 * The node hosting the ActorRef is reachable again.
 */
case class Reachable(actorRef: ActorRef)

/**
 * Address should be reachable, but is not.
 */
case class AddressUnreachable(address: Address)

/**
 * Address should be reachable and now is.
 */
case class AddressReachable(address: Address, sessionKey: Int)
