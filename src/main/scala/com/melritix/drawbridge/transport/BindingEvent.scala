/*
 * Events sent to binding listeners, exempt from Akka's serialization checks; an inbound connection
 * is the one defined case.
 */
package com.melritix.drawbridge.transport

import akka.actor.NoSerializationVerificationNeeded

trait BindingEvent extends NoSerializationVerificationNeeded

object BindingEvent {
  final case class InboundConnection(connection: Connection) extends BindingEvent
}
