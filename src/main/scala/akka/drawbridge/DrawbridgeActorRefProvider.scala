/*
 * Wraps Akka's LocalActorRefProvider and hands it every local operation, while paths that carry
 * another node's address become RemoteActorRefs that send through a Remoting transport. hasAddress
 * decides which side a path belongs to, comparing it with the local root address and with every
 * address the transport listens on. init must run first: it initialises the local provider,
 * creates the transport, registers a terminator actor, switches logging to the event stream, and
 * starts the transport last. When the system terminates, the terminator shuts the transport down
 * before the system guardian finishes.
 */
package akka.drawbridge

import akka.Done
import akka.actor._
import akka.actor.SystemGuardian.{ RegisterTerminationHook, TerminationHook, TerminationHookDone }
import akka.event.{ EventStream, Logging, LoggingAdapter }
import akka.pattern.pipe
import com.melritix.drawbridge.DrawbridgeSettings
import com.melritix.drawbridge.endpoint.{ RemoteTransport, Remoting }

import scala.concurrent.Future
import scala.util.control.NonFatal

/**
 * Holds the actor that ties transport shutdown to actor system termination.
 */
private[akka] object DrawbridgeActorRefProvider {

  /**
   * Shuts the transport down once the actor system terminates, after the user actors have
   * stopped, so their last messages are flushed.
   */
  private class TransportTerminator(systemGuardian: ActorRef, transport: RemoteTransport) extends Actor with ActorLogging {
    import context.dispatcher

    /**
     * Once registered, the system guardian sends TerminationHook when the system terminates and
     * waits for TerminationHookDone before it finishes.
     */
    override def preStart(): Unit = systemGuardian ! RegisterTerminationHook

    def receive = {
      case TerminationHook ⇒
        log.info("Shutting down drawbridge transport.")
        // pipeTo sends the future's Done to self on success and a Status.Failure on failure, so
        // exactly one of the two cases below runs.
        transport.shutdown() pipeTo self

      // Both outcomes reply TerminationHookDone and stop this actor, so a failed shutdown cannot
      // keep the system guardian waiting.
      case Done ⇒
        log.info("Drawbridge transport shut down.")
        systemGuardian ! TerminationHookDone
        context.stop(self)

      case Status.Failure(e) ⇒
        log.error(e, "Drawbridge transport shut down with error")
        systemGuardian ! TerminationHookDone
        context.stop(self)
    }
  }
}

/**
 * Actor ref provider of an actor system whose remote peers are reached through the drawbridge
 * transport. Configured with
 * {{{
 *   akka.actor.provider = "akka.drawbridge.DrawbridgeActorRefProvider"
 * }}}
 * Local actors are handled by Akka's LocalActorRefProvider; paths with another node's address
 * resolve to [[RemoteActorRef]]s, whose messages go through the transport. There is no remote
 * deployment: every actor is created by its own node.
 */
class DrawbridgeActorRefProvider(
  val systemName:    String,
  val settings:      ActorSystem.Settings,
  val eventStream:   EventStream,
  val dynamicAccess: DynamicAccess) extends ActorRefProvider {
  import DrawbridgeActorRefProvider._

  /**
   * Drawbridge settings come from the same config as the actor system settings.
   */
  val remoteSettings: DrawbridgeSettings = new DrawbridgeSettings(settings.config)

  override val deployer: Deployer = new Deployer(settings, dynamicAccess)

  /**
   * The local provider shares this deployer; every local ref, guardian and temp actor below comes
   * from it.
   */
  private val local = new LocalActorRefProvider(systemName, settings, eventStream, dynamicAccess, deployer, None)

  /**
   * Until init this is the local provider's adapter; init replaces it. It is volatile so other
   * threads see the replacement.
   */
  @volatile
  private var _log: LoggingAdapter = local.log
  def log: LoggingAdapter = _log

  override def rootPath: ActorPath = local.rootPath
  override def deadLetters: InternalActorRef = local.deadLetters

  // these are only available after init()
  override def rootGuardian: InternalActorRef = local.rootGuardian
  override def guardian: LocalActorRef = local.guardian
  override def systemGuardian: LocalActorRef = local.systemGuardian
  override def terminationFuture: Future[Terminated] = local.terminationFuture
  override def registerTempActor(actorRef: InternalActorRef, path: ActorPath): Unit = local.registerTempActor(actorRef, path)
  override def unregisterTempActor(path: ActorPath): Unit = local.unregisterTempActor(path)
  override def tempPath(): ActorPath = local.tempPath()
  override def tempContainer: VirtualPathContainer = local.tempContainer

  /**
   * Null until init creates the transport, so any method that reaches transport, including
   * hasAddress when the address is not the root address, requires init to have run.
   */
  @volatile private var _transport: RemoteTransport = _

  def transport: RemoteTransport = _transport

  /**
   * local.init must come first, because systemActorOf needs the system guardian. The terminator is
   * created before transport.start, so the shutdown hook is already registered while the transport
   * runs.
   */
  def init(system: ActorSystemImpl): Unit = {
    local.init(system)

    _transport = new Remoting(system, this)
    system.systemActorOf(
      remoteSettings.configureDispatcher(Props(new TransportTerminator(local.systemGuardian, _transport))),
      "drawbridge-terminator")

    _log = Logging(eventStream, getClass.getName)

    // binds the listening address and starts accepting connections
    transport.start()
  }

  /**
   * Every actor is created locally, whatever the path or deploy says.
   */
  def actorOf(system: ActorSystemImpl, props: Props, supervisor: InternalActorRef, path: ActorPath,
              systemService: Boolean, deploy: Option[Deploy], lookupDeploy: Boolean, async: Boolean): InternalActorRef =
    local.actorOf(system, props, supervisor, path, systemService, deploy, lookupDeploy, async)

  @deprecated("use actorSelection instead of actorFor", "2.2")
  override private[akka] def actorFor(path: ActorPath): InternalActorRef =
    // localAddressForRemote is passed by name, so the exception it throws for a non-drawbridge
    // protocol is caught inside remoteActorRef, which then returns an EmptyLocalActorRef.
    if (hasAddress(path.address)) actorFor(rootGuardian, path.elements)
    else remoteActorRef(path, transport.localAddressForRemote(path.address))

  @deprecated("use actorSelection instead of actorFor", "2.2")
  override private[akka] def actorFor(ref: InternalActorRef, path: String): InternalActorRef = path match {
    // ActorPathExtractor matches only full address URIs; relative paths fall through to the local
    // provider.
    case ActorPathExtractor(address, elems) ⇒
      if (hasAddress(address)) actorFor(rootGuardian, elems)
      else remoteActorRef(RootActorPath(address) / elems, transport.localAddressForRemote(address))
    case _ ⇒ local.actorFor(ref, path)
  }

  @deprecated("use actorSelection instead of actorFor", "2.2")
  override private[akka] def actorFor(ref: InternalActorRef, path: Iterable[String]): InternalActorRef =
    local.actorFor(ref, path)

  /**
   * Our own address gives the local root guardian; any other address gives a remote ref to that
   * node's root path.
   */
  def rootGuardianAt(address: Address): ActorRef =
    if (hasAddress(address)) rootGuardian
    else remoteActorRef(RootActorPath(address), transport.localAddressForRemote(address))

  /**
   * Called when decoding incoming messages, where the local address the peer used is known.
   */
  def resolveActorRefWithLocalAddress(path: String, localAddress: Address): InternalActorRef = path match {
    // Same as resolveActorRef(String), except the caller supplies the local address instead of the
    // transport deriving it. A string that is not a full actor path resolves to deadLetters.
    case ActorPathExtractor(address, elems) ⇒
      if (hasAddress(address)) local.resolveActorRef(rootGuardian, elems)
      else remoteActorRef(RootActorPath(address) / elems, localAddress)
    case _ ⇒
      log.debug("resolve of unknown path [{}] failed", path)
      deadLetters
  }

  /**
   * A string that is not a full actor path resolves to deadLetters rather than failing.
   */
  def resolveActorRef(path: String): ActorRef = path match {
    case ActorPathExtractor(address, elems) ⇒
      if (hasAddress(address)) local.resolveActorRef(rootGuardian, elems)
      else remoteActorRef(RootActorPath(address) / elems, transport.localAddressForRemote(address))
    case _ ⇒
      log.debug("resolve of unknown path [{}] failed", path)
      deadLetters
  }

  /**
   * ActorPath form of the string resolver, with no parse step.
   */
  def resolveActorRef(path: ActorPath): ActorRef =
    if (hasAddress(path.address)) local.resolveActorRef(rootGuardian, path.elements)
    else remoteActorRef(path, transport.localAddressForRemote(path.address))

  /**
   * A path the transport cannot reach, such as one with another protocol, resolves to an empty
   * local ref, so messages to it become dead letters.
   */
  private def remoteActorRef(path: ActorPath, localAddress: ⇒ Address): InternalActorRef =
    // Nobody is the parent, so a ".." lookup from this ref goes to Nobody.
    try new RemoteActorRef(transport, localAddress, path, Nobody)
    catch {
      case NonFatal(e) ⇒
        log.warning("Error while resolving ActorRef [{}] due to [{}]", path, e.getMessage)
        new EmptyLocalActorRef(this, path, eventStream)
    }

  /**
   * Our own address maps to the local root address. An address with host and port maps to the
   * transport's local address, or to None if the transport rejects its protocol. Anything without
   * a host or port, such as Address("akka", "sys"), gives None.
   */
  def getExternalAddressFor(addr: Address): Option[Address] = addr match {
    case _ if hasAddress(addr)           ⇒ Some(local.rootPath.address)
    case Address(_, _, Some(_), Some(_)) ⇒ try Some(transport.localAddressForRemote(addr)) catch { case NonFatal(_) ⇒ None }
    case _                               ⇒ None
  }

  /**
   * Null until Remoting.start has recorded the bound address.
   */
  def getDefaultAddress: Address = transport.defaultAddress

  /**
   * Matches the local root address, or either address the transport listens on (public or bind).
   */
  private def hasAddress(address: Address): Boolean =
    address == local.rootPath.address || transport.addresses(address)
}
