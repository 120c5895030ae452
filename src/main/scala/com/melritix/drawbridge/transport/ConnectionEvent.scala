/*
 * Defines the events a connection hands to its listener: a chunk of inbound payload bytes, or a
 * disconnect that carries its reason. The event and reason types opt out of Akka's serialization
 * verification check.
 */
package com.melritix.drawbridge.transport

import akka.actor.NoSerializationVerificationNeeded
import akka.util.ByteString

sealed trait ConnectionEvent extends NoSerializationVerificationNeeded

object ConnectionEvent {

  final case class InboundPayload(payload: ByteString) extends ConnectionEvent

  final case class Disconnected(reason: DisconnectReason) extends ConnectionEvent

  sealed trait DisconnectReason extends NoSerializationVerificationNeeded

  object DisconnectReason {
    case object ConnectionClosed extends DisconnectReason
    case object ConnectionLost extends DisconnectReason
  }

}
