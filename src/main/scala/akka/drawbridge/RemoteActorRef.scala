package akka.drawbridge

import akka.actor._
import akka.dispatch.sysmsg._
import akka.event.Logging.Error
import akka.remote.RemoteRef
import com.melritix.drawbridge.endpoint.RemoteTransport

import scala.util.control.Exception.Catcher
import scala.util.control.NonFatal

/**
 * Reference to an actor on another node, reached through the drawbridge transport. Every message,
 * system messages included, is handed to the transport, which sends it over the connection to
 * the recipient's address.
 *
 * @param localAddressToUse the local address the peer knows this node by
 */
class RemoteActorRef private[akka] (
  remote:                RemoteTransport,
  val localAddressToUse: Address,
  val path:              ActorPath,
  val getParent:         InternalActorRef)
  extends InternalActorRef with RemoteRef {

  def getChild(name: Iterator[String]): InternalActorRef = {
    val s = name.toStream
    s.headOption match {
      case None       ⇒ this
      case Some("..") ⇒ getParent getChild name
      case _          ⇒ new RemoteActorRef(remote, localAddressToUse, path / s, Nobody)
    }
  }

  /**
   * A remote actor's state is not known here; reachability is reported by the reachability watch.
   */
  override private[akka] def isTerminated: Boolean = false

  /**
   * A failed send is published as an error and the message goes to dead letters.
   */
  private def handleException(message: Any, sender: ActorRef): Catcher[Unit] = {
    case e: InterruptedException ⇒
      remote.system.eventStream.publish(Error(e, path.toString, getClass, "interrupted during message send"))
      remote.system.deadLetters.tell(message, sender)
      Thread.currentThread.interrupt()
    case NonFatal(e) ⇒
      remote.system.eventStream.publish(Error(e, path.toString, getClass, "swallowing exception during message send"))
      remote.system.deadLetters.tell(message, sender)
  }

  def sendSystemMessage(message: SystemMessage): Unit =
    try remote.send(message, None, this) catch handleException(message, Actor.noSender)

  override def !(message: Any)(implicit sender: ActorRef = Actor.noSender): Unit = {
    if (message == null) throw InvalidMessageException("Message is null")
    try remote.send(message, Option(sender), this) catch handleException(message, sender)
  }

  override def provider: DrawbridgeActorRefProvider = remote.provider

  /**
   * The actor was started by its own node; drawbridge does no remote deployment.
   */
  def start(): Unit = ()

  def suspend(): Unit = sendSystemMessage(Suspend())

  def resume(causedByFailure: Throwable): Unit = sendSystemMessage(Resume(causedByFailure))

  def stop(): Unit = sendSystemMessage(Terminate())

  def restart(cause: Throwable): Unit = sendSystemMessage(Recreate(cause))

  @throws(classOf[java.io.ObjectStreamException])
  private def writeReplace(): AnyRef = SerializedActorRef(this)
}
