package com.melritix.drawbridge

import akka.actor._
import akka.drawbridge.DARP
import com.melritix.drawbridge.transport.{ Address => TransportAddress }
import scala.concurrent.duration.FiniteDuration

object ConnectionManager {
  /**
   * Looks the manager up through DARP for the given system and creates no actor itself.
   */
  def apply()(implicit system: ActorSystem): ActorRef = DARP(system).connectionManager
  /**
   * Non-implicit form of apply, for callers that have no implicit ActorSystem in scope.
   */
  def get(system: ActorSystem): ActorRef = apply()(system)
}

/**
 * Akka skips serialization checks for these requests even when message serialization checking is
 * turned on, so they are meant for the local ActorSystem only.
 */
trait ConnectionManagerRequest extends NoSerializationVerificationNeeded

/**
 * The ConnectionManagerRequest messages are used to interact with the
 * ConnectionManager returned by `ConnectionManager.get(system)` or
 * `DARP(system).connectionManager`.
 *
 * Where:
 *  - *system* is your ActorSystem
 *
 * ==Usage==
 *
 * {{{
 *   ConnectionManager.get(system) ! Connect(Address("udp", "MySystem", "10.0.0.1", 25570))
 *   ConnectionManager.get(system) ! Subscribe
 * }}}
 */
object ConnectionManagerRequest {

  /**
   * Sending this message to the ConnectionManager requests the initiation of a
   * new connection to a remote `ChannelListener`.
   *
   * @param address the address of the remote `ChannelListener`
   */
  case class Connect(address: Address) extends ConnectionManagerRequest

  /**
   * Sending this message to the ConnectionManager requests the disconnection
   * of an existing connection.
   *
   * @param address the address of the remote `ChannelListener`
   */
  case class Disconnect(address: Address) extends ConnectionManagerRequest

  /**
   * Sending this message to the ConnectionManager subscribes the sender to
   * ConnectionManager events (instances of ConnectionManagerEvent).
   */
  case object Subscribe extends ConnectionManagerRequest

  /**
   * Use this message to unsubscribe an existing subscription.
   */
  case object Unsubscribe extends ConnectionManagerRequest

  /**
   * Sending this message to the ConnectionManager requests a list of all
   * open connections.
   */
  case object GetConnections extends ConnectionManagerRequest

  /**
   * Sending this message to the ConnectionManager requests a detailed stats
   * for the specific connection.
   */
  case class GetConnectionStats(address: Address) extends ConnectionManagerRequest

}

/**
 * Events are exempt from Akka serialization checks too, since they carry a Throwable and
 * connectionInfo of type Option[Any], which need not be serializable.
 */
trait ConnectionManagerEvent extends NoSerializationVerificationNeeded

/**
 * ConnectionManager events are used to signal any changes to the ConnectionManager's
 * internal state.
 */
object ConnectionManagerEvent {

  /**
   * Indicates a new connection has been opened to a remote peer, and the connection
   * handshake has completed.
   *
   * The connection info contained within the `Connected` event is optional custom
   * user data exchanged between peers during the connection handshake.
   */
  case class Connected(connection: Connection) extends ConnectionManagerEvent

  /**
   * Indicates an attempt to open a connection to a remote peer has failed.
   */
  case class ConnectFailed(connection: Connection, cause: Throwable) extends ConnectionManagerEvent

  /**
   * Indicates a connection has been closed to a remote peer.
   */
  case class Disconnected(connection: Connection, cause: DisconnectCause) extends ConnectionManagerEvent

  /**
   * Contains a list of currently opened connections, in reply to a
   * `GetConnections` request.
   */
  case class Connections(connections: Seq[Connection]) extends ConnectionManagerEvent

  /**
   * Contains statistics about an open connection, in reply to a `GetConnectionStats`
   * request.
   */
  case class ConnectionStats(
    address: Address,
    physicalAddress: Option[TransportAddress],
    messageStats: MessageStats,
    messagesPending: Int,
    roundTripTime: FiniteDuration,
    localPeerStats: Map[String, MessageStats],
    remotePeerStats: Map[String, MessageStats]
  ) extends ConnectionManagerEvent

  /**
   * Byte and message counters in both directions.
   */
  case class MessageStats(bytesSent: Long, bytesReceived: Long, messagesSent: Long, messagesReceived: Long)

  /**
   * Reply to a `GetConnectionStats` request when there is no connection open
   * to the requested address.
   */
  case class NoConnectionStats(address: Address) extends ConnectionManagerEvent

  /**
   * Sealed so that matches over a cause are checked for exhaustiveness, and any new cause has to
   * be declared in this file.
   */
  sealed trait DisconnectCause
  object DisconnectCause {
    /**
     * The requester tells whether the local or the remote side asked for the disconnect.
     */
    case class DisconnectRequested(requester: Peer) extends DisconnectCause
    /**
     * Has no requester because neither side asked for the close.
     */
    case object ConnectionLost extends DisconnectCause
  }
}

/**
 * Represents an open connection to a remote peer.
 *
 * @param address the logical drawbridge address of the remote peer
 * @param initiator indicates who initiated the connection
 * @param sessionKey the session key assigned to the connection
 * @param connectionInfo optional connection info exchanged between peers
 */
case class Connection(address: Address, initiator: Peer, sessionKey: Int, connectionInfo: Option[Any])

/**
 * Sealed with exactly two values, Local and Remote. It is used for Connection.initiator and
 * DisconnectRequested.requester, so matches on it stay exhaustive.
 */
sealed trait Peer
object Peer {
  case object Local extends Peer
  case object Remote extends Peer
}
