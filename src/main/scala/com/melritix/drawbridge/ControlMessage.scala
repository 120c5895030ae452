package com.melritix.drawbridge

import akka.actor.{ NoSerializationVerificationNeeded, ActorRef }

/**
 * Control messages for remote watching.
 */
object ControlMessage {
  /*
   * Type ids of the control messages.
   */
  val RemoteWatchControlMessageType: Byte = 1
  /**
   * Type ids are single bytes, so each control message type needs a distinct value from 1 upward.
   */
  val RemoteTerminatedControlMessageType: Byte = 2

  /**
   * Both messages carry an ActorRef and are marked so Akka's serialization verification skips
   * them.
   */
  case class AddRemoteWatch(watchee: ActorRef) extends NoSerializationVerificationNeeded

  case class RemoteTerminated(watchee: ActorRef) extends NoSerializationVerificationNeeded
}
