/*
 * Runs the remoting side of the connection manager as one actor that binds the transport, owns one
 * EndpointWriter child per remote address and routes outbound sends, remote death-watch traffic
 * and connection events through those children. Startup goes Listen, then the bind future piped
 * back as ListenResult or ListenFailure, then StartupFinished switches to accepting;
 * ShutdownAndFlush later switches to flushing. The endpoint registry, pending connect attempts,
 * connection table, subscribers and both watch maps are all changed from this actor's message
 * handlers, so they need no locking. Children are watched, so their Terminated messages drive
 * cleanup and Disconnected events.
 */
package com.melritix.drawbridge.endpoint

import akka.actor._
import akka.dispatch.{ RequiresMessageQueue, UnboundedMessageQueueSemantics }
import akka.drawbridge.{ DARP, RemoteActorRef }
import akka.event.LoggingAdapter
import akka.pattern.{ ask, gracefulStop, pipe }
import akka.util.Timeout
import com.melritix.drawbridge.ConnectionManagerEvent.{ Connected, _ }
import com.melritix.drawbridge.ControlMessage.{ AddRemoteWatch, RemoteTerminated }
import com.melritix.drawbridge.protocol.PduCodecV1
import com.melritix.drawbridge.transport.TransportProvider
import com.melritix.drawbridge._
import com.typesafe.config.Config

import scala.collection.immutable
import scala.collection.mutable.{ HashMap, MultiMap, Set }
import scala.concurrent.duration._
import scala.concurrent.{ Future, Promise }
import scala.util.Try
import scala.util.control.NonFatal

private[drawbridge] object EndpointManager {
  /**
   * Passed to bind in listen.
   */
  private val BindTimeout: FiniteDuration = 5.seconds

  sealed trait RemotingCommand extends NoSerializationVerificationNeeded

  /**
   * The promise is completed with the transport, the public address and the internal address once
   * ListenResult arrives, or failed by ListenFailure.
   */
  final case class Listen(addressPromise: Promise[(DrawbridgeProtocolTransport, Address, Address)]) extends RemotingCommand

  case object StartupFinished extends RemotingCommand

  case object ShutdownAndFlush extends RemotingCommand

  case object DisconnectCommand extends RemotingCommand

  sealed trait Send extends RemotingCommand

  final case class SendData(message: Any, senderOption: Option[ActorRef], recipient: RemoteActorRef)
      extends Send

  case object SendPing extends Send

  final case class SendRemoteWatch(watchee: ActorRef) extends Send

  final case class SendRemoteTerminated(actorRef: ActorRef) extends Send

  /**
   * Carries the binding-listener promise, which startingUp completes with a listener wrapping this
   * actor so inbound binding events are sent here.
   */
  final case class ListenResult(
      addressPromise: Promise[(DrawbridgeProtocolTransport, Address, Address)],
      transport: DrawbridgeProtocolTransport,
      address: Address,
      internalAddress: Address,
      bindingListenerPromise: Promise[DrawbridgeBindingListener]) extends NoSerializationVerificationNeeded

  final case class ListenFailure(
    addressPromise: Promise[(DrawbridgeProtocolTransport, Address, Address)],
    cause: Throwable) extends NoSerializationVerificationNeeded

  final case class ConnectSuccess(remoteAddress: Address, physicalRemoteAddress: transport.Address, sessionKey: Int) extends NoSerializationVerificationNeeded

  final case class ConnectFailure(remoteAddress: Address, cause: Throwable) extends NoSerializationVerificationNeeded

  sealed trait InboundControl extends NoSerializationVerificationNeeded

  final case class InboundRemoteWatch(watchee: ActorRef, remoteAddress: Address) extends InboundControl

  final case class InboundRemoteTerminated(remoteActor: ActorRef) extends InboundControl

  /**
   * Keeps a one-to-one map in both directions between remote address and endpoint actor; both maps
   * are updated together so addressFor and endpointFor stay consistent.
   */
  class EndpointRegistry {
    private var addressToEndpoint = immutable.HashMap[Address, ActorRef]()
    private var endpointToAddress = immutable.HashMap[ActorRef, Address]()

    /**
     * Throws if the address is already mapped, so callers look up endpointFor first and only
     * register when it returns None.
     */
    def registerEndpoint(address: Address, endpoint: ActorRef): ActorRef = {
      addressToEndpoint.get(address) match {
        case Some(ep) ⇒ throw new IllegalArgumentException(s"Attempting to overwrite existing endpoint [$ep] with [$endpoint]")
        case _        ⇒ // all good
      }
      addressToEndpoint += address → endpoint
      endpointToAddress += endpoint → address
      endpoint
    }

    def endpointFor(address: Address): Option[ActorRef] = addressToEndpoint.get(address)

    def addressFor(endpoint: ActorRef): Option[Address] = endpointToAddress.get(endpoint)

    /**
     * Unknown endpoints are ignored; a known one is removed from both maps.
     */
    def unregisterEndpoint(endpoint: ActorRef): Unit = {
      if (endpointToAddress contains endpoint) {
        val address = endpointToAddress(endpoint)
        addressToEndpoint -= address
        endpointToAddress -= endpoint
      }
    }

    def allEndpoints: Iterable[ActorRef] = endpointToAddress.keys
  }

  def props(conf: Config, log: LoggingAdapter): Props = {
    Props(new EndpointManager(conf, log))
  }
}

private[drawbridge] class EndpointManager(conf: Config, log: LoggingAdapter) extends Actor
    with ActorLogging
    with RequiresMessageQueue[UnboundedMessageQueueSemantics] {

  import EndpointManager._
  import context.dispatcher

  val settings = new DrawbridgeSettings(conf)
  val extendedSystem = context.system.asInstanceOf[ExtendedActorSystem]

  /**
   * Infinite counter added to child names, so a writer created for an address after the old one
   * stopped gets a fresh name, e.g. suffix -0 and then -1.
   */
  val endpointId: Iterator[Int] = Iterator from 0

  val eventPublisher = new EventPublisher(context.system, log, settings.RemoteLifecycleEventsLogLevel)
  val endpoints = new EndpointRegistry
  /**
   * Null until ListenResult arrives; the accepting handlers read it when creating endpoints.
   */
  var drawbridgeTransport: DrawbridgeProtocolTransport = _
  var boundAddress: Address = _
  /**
   * Connect requester per address, kept until ConnectSuccess or ConnectFailure for that address
   * answers it.
   */
  var connectAttempts: immutable.HashMap[Address, ActorRef] = immutable.HashMap.empty
  var connectionTable: immutable.HashMap[Address, Connection] = immutable.HashMap.empty

  var subscribers: immutable.Set[ActorRef] = immutable.Set.empty

  /**
   * Remote watchee to the local actors watching it; the set form drops duplicate watchers.
   */
  val remoteWatches = new HashMap[ActorRef, Set[ActorRef]] with MultiMap[ActorRef, ActorRef]
  /**
   * Local watchee to the remote addresses watching it, used to send SendRemoteTerminated when it
   * dies.
   */
  val localWatches = new HashMap[ActorRef, Set[Address]] with MultiMap[ActorRef, Address]

  /**
   * Stops any child that fails with a non-fatal error, logging only unexpected ones; because
   * children are watched, the stop then reaches the Terminated handler.
   */
  override val supervisorStrategy: OneForOneStrategy =
    OneForOneStrategy(loggingEnabled = false) {
      case NonFatal(e) =>
        e match {
          case _: EndpointConnectionException | _: EndpointDisconnectedException =>
          // Expected
          case _ =>
            log.error(e, e.getMessage)
        }
        SupervisorStrategy.Stop
    }
  private var normalShutdown = false

  override def receive: Receive = startingUp

  private def startingUp: Receive = {
    // listen can throw before returning a future, for example when the transport provider failed
    // to load, so that is turned into a failed future; the outcome is piped back to self so state
    // changes happen on the actor's own thread.
    case Listen(addressesPromise) =>
      (try listen catch { case NonFatal(e) => Future.failed(e) }) map {
        case (transport, address, internalAddress, bindingListenerPromise) =>
          ListenResult(addressesPromise, transport, address, internalAddress, bindingListenerPromise)
      } recover {
        case NonFatal(e) => ListenFailure(addressesPromise, e)
      } pipeTo self

    case ListenResult(addressesPromise, transport, address, internalAddresses, bindingListenerPromise) =>
      // The binding listener is completed before the caller's promise, so inbound events can start
      // reaching this actor.
      bindingListenerPromise success DrawbridgeBindingListener(self)
      addressesPromise success(transport, address, internalAddresses)
      drawbridgeTransport = transport
      boundAddress = address

    case ListenFailure(addressesPromise, cause) =>
      addressesPromise failure cause

    // These messages are rescheduled every 10 ms for as long as the actor stays in startingUp, and
    // they are handled only after StartupFinished.
    case s @ (_: DrawbridgeBindingEvent.InboundConnection | _: AddRemoteWatch | _: InboundRemoteWatch) =>
      // Retry later while binding is still in progress
      context.system.scheduler.scheduleOnce(10 milliseconds, self, s)

    case StartupFinished =>
      context.become(accepting)

    // No endpoints exist yet, so the reply is true at once and the actor stops.
    case ShutdownAndFlush =>
      // Nothing has been started, so no need to flush
      sender() ! true
      context.stop(self)
  }

  private def accepting: Receive = {
    // Routed by the recipient's address; when no endpoint exists the message is dropped without a
    // reply.
    case send: SendData =>
      endpoints.endpointFor(send.recipient.path.address) foreach {
        _ ! send
      }

    case AddRemoteWatch(watchee) =>
      // SendRemoteWatch goes out only the first time a given sender watches a given watchee; if no
      // endpoint exists yet, the watch is replayed when a connection is made.
      if (!remoteWatches.contains(watchee) || !remoteWatches(watchee).contains(sender())) {
        remoteWatches.addBinding(watchee, sender())
        endpoints.endpointFor(watchee.path.address) foreach {
          _ ! SendRemoteWatch(watchee)
        }
      }

    case InboundRemoteWatch(watchee, remoteAddress) =>
      // Watching the local actor makes its death arrive as Terminated, which then notifies each
      // recorded remote address.
      context watch watchee
      localWatches.addBinding(watchee, remoteAddress)

    case InboundRemoteTerminated(remoteActor) =>
      // Every watcher is notified once and the entry is dropped, so a repeated termination notice
      // sends nothing.
      if (remoteWatches contains remoteActor) {
        remoteWatches(remoteActor).foreach {
          watcher => watcher ! RemoteTerminated(remoteActor)
        }
        remoteWatches -= remoteActor
      }

    case DrawbridgeBindingEvent.InboundConnection(connection) =>
      def createAndRegisterInboundEndpoint(connection: DrawbridgeConnection, origin: Address) : ActorRef = {
       endpoints.registerEndpoint(connection.remoteAddress,
          createEndpoint(
            remoteAddress = origin,
            localAddress = connection.localAddress,
            transport = drawbridgeTransport,
            endpointSettings = settings,
            connectionOption = Some(connection)))
      }

      val origin = connection.remoteAddress
      log.info(s"received inbound connection from $origin (${connection.physicalRemoteAddress})")
      // If an endpoint already exists for this address, the new connection is closed and the
      // existing endpoint is pinged. The connection table and subscribers are updated only for a new endpoint.
      endpoints.endpointFor(connection.remoteAddress) match {
        case Some(ep) =>
          connection.close()
          ep ! SendPing

        case None =>
          val newEndpoint = createAndRegisterInboundEndpoint(connection, origin)
          // Register all watches if any
          remoteWatches.keys filter(_.path.address == origin) foreach {
            watchee => newEndpoint ! SendRemoteWatch(watchee)
          }
          // Peer.Remote marks a connection the other side opened.
          val conn = Connection(origin, Peer.Remote, connection.sessionKey, None)
          connectionTable += origin -> conn

          subscribers.foreach(_ ! Connected(conn))
      }

    case ConnectionManagerRequest.Connect(address) =>
      def createAndRegisterOutboundEndpoint(address: Address): ActorRef = {
        endpoints.registerEndpoint(address,
          createEndpoint(
            remoteAddress = address,
            localAddress = boundAddress,
            transport = drawbridgeTransport,
            endpointSettings = settings,
            connectionOption = None))
      }

      // When an endpoint already exists the request is ignored and the sender gets no reply.
      endpoints.endpointFor(address) match {
        case Some(_) => // ignore
        case None =>
          log.info(s"initiating outbound connection to $address")
          createAndRegisterOutboundEndpoint(address)
          // Recorded only when a new endpoint is created, so at most one requester is held per
          // address.
          connectAttempts += address -> sender()
      }

    case ConnectSuccess(remoteAddress, physicalRemoteAddress, sessionKey) =>
      log.info(s"established connection to $remoteAddress ($physicalRemoteAddress)")

      // Register all watches if any
      endpoints.endpointFor(remoteAddress) foreach { endpoint =>
        remoteWatches.keys filter(_.path.address == remoteAddress) foreach {
          watchee => endpoint ! SendRemoteWatch(watchee)
        }
      }

      // The requester and subscribers are told only when a Connect request was recorded for this
      // address.
      connectAttempts.get(remoteAddress) foreach {
        ref =>
          val conn = Connection(remoteAddress, Peer.Local, sessionKey, None)
          connectionTable += remoteAddress -> conn

          ref ! Connected(conn)
          connectAttempts -= remoteAddress

          subscribers.foreach(_ ! Connected(conn))
      }

    case ConnectFailure(remoteAddress, e) =>
      log.info(s"failed to connect to $remoteAddress: ${e.getMessage}")
      connectAttempts.get(remoteAddress) foreach {
        ref =>
          // The failure reply carries a Connection with session key 0; the attempt is dropped.
          ref ! ConnectFailed(Connection(remoteAddress, Peer.Local, 0, None), e)
          connectAttempts -= remoteAddress
      }

    case ConnectionManagerRequest.GetConnections =>
      sender() ! Connections(connectionTable.values.toSeq)

    case stats@ConnectionManagerRequest.GetConnectionStats(address) =>
      endpoints.endpointFor(address) match {
        case Some(endpoint) =>
          // The requester is captured before asking, because sender() will no longer refer to it
          // when the future completes; a timeout after 5 seconds reaches the requester as a
          // Status.Failure through pipeTo.
          implicit val timeout = Timeout(5 seconds)
          val requester = sender()
          val result = endpoint ? stats
          result pipeTo requester
        case None =>
          sender() ! NoConnectionStats(address)
      }

    case ConnectionManagerRequest.Disconnect(address) =>

      endpoints.endpointFor(address) match {
        case Some(endpoint) =>
          log.info(s"disconnecting from $address")
          // The endpoint stays in the registry until its Terminated arrives.
          endpoint ! PoisonPill
        case None => // Ignore
      }

      // The table entry is removed here, so when the endpoint later terminates the Terminated
      // handler finds no connection and sends no second Disconnected.
      connectionTable.get(address) foreach {
        conn =>
          connectionTable -= address
          sender() ! Disconnected(conn, DisconnectCause.DisconnectRequested(Peer.Local))
          subscribers.foreach(_ ! Disconnected(conn, DisconnectCause.DisconnectRequested(Peer.Local)))
      }

    case ConnectionManagerRequest.Subscribe =>
      subscribers += sender() ;

    case ConnectionManagerRequest.Unsubscribe =>
      subscribers -= sender() ;

    // Handles both local actors watched for remote watchers and endpoint children; a stopped
    // endpoint's connection is reported to subscribers as DisconnectRequested by the remote peer.
    case Terminated(actorRef) =>
      if (localWatches contains actorRef) {
        localWatches(actorRef).foreach {
          watcherAddress =>
            endpoints.endpointFor(watcherAddress) foreach {
              _ ! SendRemoteTerminated(actorRef)
            }
        }
        localWatches -= actorRef
      }

      endpoints.addressFor(actorRef) match {
        case Some(address) =>
          connectionTable.get(address) foreach {
            conn =>
              subscribers.foreach(_ ! Disconnected(conn, DisconnectCause.DisconnectRequested(Peer.Remote)))
          }
          connectionTable -= address
          endpoints unregisterEndpoint actorRef
        case None =>
      }

    case ShutdownAndFlush =>
      // Yields true only when every future yields true; any failed stop, such as a gracefulStop
      // timeout, turns the result into false, and an empty endpoint set yields true.
      def shutdownAll[T](resources: TraversableOnce[T])(shutdown: T ⇒ Future[Boolean]): Future[Boolean] = {
        Future.sequence(resources.map(shutdown)).map(_.forall(identity)).recover { case NonFatal(_) ⇒ false }
      }

      // Shutdown all endpoints and signal to the sender that we're done.
      shutdownAll(endpoints.allEndpoints)(ref => gracefulStop(ref,
        settings.FlushWait, EndpointWriter.FlushAndStop)) map {
          flushStatus => flushStatus
      } pipeTo sender()

      // The reply is sent when the flush completes; in flushing, Send messages go to dead letters,
      // new inbound connections are closed and child terminations are ignored.
      normalShutdown = true
      context.become(flushing)
  }

  private def flushing: Receive = {
    case s: Send                                      => extendedSystem.deadLetters ! s
    case DrawbridgeBindingEvent.InboundConnection(connection) => connection.close()
    case Terminated(_)                                => // ignored while flushing
  }

  private def createEndpoint(
      remoteAddress: Address,
      localAddress: Address,
      transport: DrawbridgeProtocolTransport,
      endpointSettings: DrawbridgeSettings,
      connectionOption: Option[DrawbridgeConnection]): ActorRef = {
    // The child is watched so its stop arrives as Terminated; the name joins the encoded remote
    // address with the next endpointId value.
    context.watch(context.actorOf(
      DARP(extendedSystem).configureDispatcher(EndpointWriter.props(
        connectionOption,
        localAddress = localAddress,
        remoteAddress = remoteAddress,
        transport = transport,
        settings = endpointSettings,
        codec = new PduCodecV1)).withDeploy(Deploy.local),
      "endpointWriter-" + AddressUrlEncoder(remoteAddress) + "-" + endpointId.next()))
  }

  override def postStop(): Unit = if (!normalShutdown) {
  }

  /**
   * Builds the public address from Hostname and Port and the bind address from BindHostname and
   * BindPort, binds, and returns the bound triple's elements prefixed by the protocol transport.
   */
  private def listen: Future[(DrawbridgeProtocolTransport, Address, Address, Promise[DrawbridgeBindingListener])] = {
    // Calling get rethrows a provider load failure; the try in startingUp turns it into
    // ListenFailure.
    val transport = transportProvider.get.createTransport(
      settings.TransportSettings.ConnectionTimeout,
      settings.TransportSettings.TcpNodelay,
      settings.TransportSettings.TcpKeepalive)

    val drawbridgeTransport = new DrawbridgeProtocolTransportImpl(extendedSystem, transport, new PduCodecV1)

    val address = Address(
      DrawbridgeProtocolTransport.DrawbridgeScheme,
      extendedSystem.name,
      DrawbridgeProtocolTransport.resolveHostname(settings.TransportSettings.Hostname),
      settings.TransportSettings.Port)

    val bindAddress = Address(
      DrawbridgeProtocolTransport.DrawbridgeScheme,
      extendedSystem.name,
      DrawbridgeProtocolTransport.resolveHostname(settings.TransportSettings.BindHostname),
      settings.TransportSettings.BindPort)

    val drawbridgeBindingFuture = drawbridgeTransport.bind(address, bindAddress, EndpointManager.BindTimeout)

    drawbridgeBindingFuture map { b ⇒ (drawbridgeTransport, b._1, b._2, b._3) }
  }

  /**
   * Lazy, so loading happens on the first listen, and the result, success or failure, is kept in
   * the Try; load errors are wrapped in IllegalArgumentException naming the configured class.
   */
  private lazy val transportProvider: Try[TransportProvider] = Try {
    val fqn = settings.TransportSettings.ProviderType
    val args = List(classOf[ExtendedActorSystem] -> extendedSystem)

    val provider: TransportProvider = extendedSystem.dynamicAccess.createInstanceFor[TransportProvider](fqn, args).recover({
      case e ⇒ throw new IllegalArgumentException(
        s"Cannot instantiate transport provider [$fqn]. " +
          "Make sure it extends [com.melritix.drawbridge.transport.TransportProvider] and has constructor with " +
          "[akka.actor.ExtendedActorSystem] parameter", e)
    }).get

    provider
  }
}
