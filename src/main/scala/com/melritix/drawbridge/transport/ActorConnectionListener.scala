/*
 * Lets an Akka actor act as a connection listener by sending it each event with a fire-and-forget
 * tell.
 */
package com.melritix.drawbridge.transport

import akka.actor.ActorRef

final case class ActorConnectionListener(actor: ActorRef) extends ConnectionListener {
  override def notify(event: ConnectionEvent): Unit =
    actor ! event
}
