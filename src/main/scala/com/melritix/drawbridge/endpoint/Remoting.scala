/*
 * Implements the remote transport by delegating everything to one EndpointManager system actor.
 * start creates the manager, sends it Listen with a promise, and blocks until the bound addresses
 * arrive. It then records them, sends StartupFinished and publishes a listen event. send forwards
 * each message to the manager as SendData. shutdown asks the manager to flush and stop, then
 * clears it. The endpointManager, addresses and defaultAddress fields are shared across threads
 * and are volatile.
 */
package com.melritix.drawbridge.endpoint

import akka.Done
import akka.actor._
import akka.drawbridge.{ DrawbridgeActorRefProvider, RemoteActorRef }
import akka.event.{ Logging, LoggingAdapter }
import akka.pattern.ask
import akka.remote.{ RemotingErrorEvent, RemotingListenEvent, RemotingShutdownEvent }
import com.melritix.drawbridge.endpoint.EndpointManager.{ Listen, SendData, ShutdownAndFlush, StartupFinished }

import scala.concurrent.{ Await, Future, Promise }
import scala.util.{ Failure, Success }
import scala.util.control.NonFatal

/**
 * Name of the endpoint manager system actor, created under the system guardian.
 */
object Remoting {
  val EndpointManagerName = "endpointManager"
}

/**
 * The drawbridge remote transport of an actor system. It starts the [[EndpointManager]], which
 * binds the configured address and owns the connections, and hands it every message for a remote
 * actor. The endpoint manager is also the system's connection manager.
 */
class Remoting(_system: ExtendedActorSystem, _provider: DrawbridgeActorRefProvider) extends RemoteTransport(_system, _provider) {

  private val settings = provider.remoteSettings

  /**
   * None before start and after shutdown completes; send and connectionManager throw while it is
   * None.
   */
  @volatile private var endpointManager: Option[ActorRef] = None

  /**
   * Both are null until start succeeds; the provider's hasAddress and getDefaultAddress read them.
   */
  @volatile var addresses: Set[Address] = _
  @volatile var defaultAddress: Address = _

  override val log: LoggingAdapter = Logging(system.eventStream, getClass.getName)

  private val eventPublisher = new EventPublisher(system, log, settings.RemoteLifecycleEventsLogLevel)

  private def notifyError(msg: String, cause: Throwable): Unit =
    eventPublisher.notifyListeners(RemotingErrorEvent(new RemoteTransportException(msg, cause)))

  /**
   * Blocks until the address is bound or drawbridge.startup-timeout has passed.
   */
  override def start(): Unit = endpointManager match {
    // Only runs when no manager exists; a running transport just logs a warning.
    case None ⇒
      log.info("Starting remoting")
      val manager: ActorRef = system.systemActorOf(
        settings.configureDispatcher(EndpointManager.props(settings.config, log)).withDeploy(Deploy.local),
        Remoting.EndpointManagerName)
      endpointManager = Some(manager)

      try {
        // The promise gives the transport, the public address and the internal (bind) address;
        // only the two addresses are kept.
        val addressesPromise = Promise[(DrawbridgeProtocolTransport, Address, Address)]()
        manager ! Listen(addressesPromise)

        // A timeout makes Await.result throw, which the NonFatal case below turns into an error
        // event before rethrowing.
        val (_, address, internalAddress) = Await.result(addressesPromise.future, settings.StartupTimeout.duration)

        defaultAddress = address
        // peers may address this node by its public or its bind address
        addresses = Set(address, internalAddress)

        log.info("Remoting started; listening on addresses :" + addresses.mkString("[", ", ", "]"))

        // StartupFinished and the listen event follow only after both addresses are recorded.
        manager ! StartupFinished
        eventPublisher.notifyListeners(RemotingListenEvent(addresses))
      } catch {
        case NonFatal(e) ⇒
          notifyError("Startup failed", e)
          throw e
      }

    case Some(_) ⇒
      log.warning("Remoting was already started. Ignoring start attempt.")
  }

  override def shutdown(): Future[Done] = endpointManager match {
    case Some(manager) ⇒
      // If the manager does not answer within this ask timeout, the future fails and the Failure
      // branch runs.
      implicit val timeout = settings.ShutdownTimeout
      import system.dispatcher

      def finish(): Unit = {
        eventPublisher.notifyListeners(RemotingShutdownEvent)
        endpointManager = None
      }

      (manager ? ShutdownAndFlush).mapTo[Boolean].andThen {
        // The Boolean reply tells whether flushing completed before the manager stopped.
        case Success(flushSuccessful) ⇒
          if (!flushSuccessful)
            log.warning("Shutdown finished, but flushing might not have been successful and some messages might have been dropped. " +
              "Increase drawbridge.flush-wait-on-shutdown to a larger value to avoid this.")
          finish()
        // andThen passes the original result through, so after a failed ask the returned future
        // still fails, and the provider's terminator logs it as an error.
        case Failure(e) ⇒
          notifyError("Failure during shutdown of remoting.", e)
          finish()
      } map { _ ⇒ Done }

    case None ⇒
      log.warning("Remoting is not running. Ignoring shutdown attempt.")
      Future.successful(Done)
  }

  override def send(message: Any, senderOption: Option[ActorRef], recipient: RemoteActorRef): Unit = endpointManager match {
    // The sender is passed as the tell sender as well as inside SendData.
    case Some(manager) ⇒ manager.tell(SendData(message, senderOption, recipient), senderOption.getOrElse(Actor.noSender))
    case None          ⇒ throw new RemoteTransportExceptionNoStackTrace("Attempted to send remote message but Remoting is not running.", null)
  }

  override def localAddressForRemote(remote: Address): Address =
    // Every address with the drawbridge scheme maps to the same default address; other protocols
    // throw.
    if (remote.protocol == DrawbridgeProtocolTransport.DrawbridgeScheme) defaultAddress
    else throw new RemoteTransportException(
      s"No transport is loaded for protocol: [${remote.protocol}], available protocols: [${DrawbridgeProtocolTransport.DrawbridgeScheme}]", null)

  /**
   * Throws rather than returning null when the transport has not started or has shut down.
   */
  override def connectionManager: ActorRef = endpointManager match {
    case Some(manager) ⇒ manager
    case None          ⇒ throw new RemoteTransportExceptionNoStackTrace("Remoting is not running.", null)
  }
}
