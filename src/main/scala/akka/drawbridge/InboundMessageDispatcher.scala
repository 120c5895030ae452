package akka.drawbridge

import akka.actor._
import akka.dispatch.sysmsg.SystemMessage
import akka.event.LoggingAdapter
import com.melritix.drawbridge.endpoint.{ MessageSerializer, SerializedMessage }

/**
 * Delivers a message read from a connection to its recipient in this actor system.
 */
trait InboundMessageDispatcher {
  def dispatch(
    recipient:         ActorRef,
    recipientAddress:  Address,
    serializedMessage: SerializedMessage,
    senderOption:      Option[ActorRef]): Unit
}

/**
 * Deserializes the message and hands it to the local recipient the way Akka's remoting does:
 * actor selections are resolved here, system messages go to the system message queue. Messages
 * for actors that are not local to this system are dropped.
 */
class InboundMessageDispatcherImpl(
  system:   ExtendedActorSystem,
  provider: DrawbridgeActorRefProvider,
  log:      LoggingAdapter) extends InboundMessageDispatcher {

  override def dispatch(
    recipient:         ActorRef,
    recipientAddress:  Address,
    serializedMessage: SerializedMessage,
    senderOption:      Option[ActorRef]): Unit = {

    val payload: AnyRef = MessageSerializer.deserialize(system, serializedMessage)
    val sender: ActorRef = senderOption.getOrElse(system.deadLetters)

    def msgLog = s"RemoteMessage: [$payload] to [$recipient]<+[${recipient.path}] from [$sender]"

    recipient match {
      case local: InternalActorRef if local.isLocal ⇒
        if (provider.remoteSettings.LogReceive) log.debug("received local message {}", msgLog)
        payload match {
          case sel: ActorSelectionMessage ⇒ ActorSelection.deliverSelection(local, sender, sel)
          case msg: SystemMessage         ⇒ local.sendSystemMessage(msg)
          case msg                        ⇒ local.!(msg)(sender)
        }

      case other ⇒
        log.error(
          "dropping message [{}] for non-local recipient [{}] arriving at [{}] inbound addresses are [{}]",
          payload.getClass, other, recipientAddress, provider.transport.addresses.mkString(", "))
    }
  }
}
