package com.melritix.drawbridge.endpoint

import akka.actor.{ Address, ExtendedActorSystem, ActorRef }
import akka.drawbridge.{ DrawbridgeActorRefProvider, RemoteActorRef }
import akka.event.LoggingAdapter
import akka.Done
import scala.concurrent.Future

/**
 * INTERNAL API
 */
abstract class RemoteTransport(val system: ExtendedActorSystem, val provider: DrawbridgeActorRefProvider) {

  /**
   * Start up the transport.
   */
  def start(): Unit

  /**
   * Shut down this transport.
   */
  def shutdown(): Future[Done]

  /**
   * Sends the given message.
   *
   * @param message the message to send
   * @param sender the sender of the message
   * @param recipient the remote actor to send the message to
   */
  def send(message: Any, sender: Option[ActorRef], recipient: RemoteActorRef): Unit

  /**
   * Returns the local address to use for communicating with the given remote address.
   *
   * @param address the remote address
   * @return a local address
   */
  def localAddressForRemote(address: Address): Address

  /**
   * The addresses of this transport.
   */
  def addresses: Set[Address]

  /**
   * Return the transport’s default address.
   */
  def defaultAddress: Address

  /**
   * A logging adapter that can be used by implementations
   *
   * @return A `LoggingAdapter`
   */
  def log: LoggingAdapter

  /**
   * The actor managing this transport's connections.
   *
   * @return An `ActorRef`
   */
  def connectionManager: ActorRef
}
