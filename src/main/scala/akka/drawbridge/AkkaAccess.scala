package akka.drawbridge

import akka.actor.{ ActorRef, Address, ExtendedActorSystem, InternalActorRef }
import akka.serialization.Serialization
import com.melritix.drawbridge.endpoint.{ MessageSerializer, SerializedMessage }

/**
 * Akka internals that drawbridge code outside the akka package needs. Living in a subpackage of
 * akka, this object may use Akka's package-private members.
 */
object AkkaAccess {

  /**
   * True for actors of this actor system; remote references and refs of unknown kind are not
   * local.
   */
  def isLocal(ref: ActorRef): Boolean = ref match {
    case internal: InternalActorRef => internal.isLocal
    case _                          => false
  }

  /**
   * The address of the node hosting a remote actor, or None for a local actor.
   */
  def getRemoteAddressOption(ref: ActorRef): Option[Address] =
    if (isLocal(ref)) None else Some(ref.path.address)

  /**
   * Java form of getRemoteAddressOption: null for a local actor.
   */
  def getRemoteAddressOrNull(ref: ActorRef): Address = getRemoteAddressOption(ref).orNull

  /**
   * Serializes with the given local address as Akka's transport information, so actor refs inside
   * the message are written with an address the peer can reach, as Akka's own remoting does.
   */
  def serializeMessage(message: Any, localAddress: Address, system: ExtendedActorSystem): SerializedMessage =
    Serialization.currentTransportInformation.withValue(Serialization.Information(localAddress, system)) {
      MessageSerializer.serialize(system, message.asInstanceOf[AnyRef])
    }
}
