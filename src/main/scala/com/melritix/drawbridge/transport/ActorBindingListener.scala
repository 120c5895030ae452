/*
 * Turns an actor into a BindingListener that forwards each event as a message.
 */
package com.melritix.drawbridge.transport

import akka.actor.ActorRef

final case class ActorBindingListener(actor: ActorRef) extends BindingListener {
  override def notify(event: BindingEvent): Unit = actor ! event
}
