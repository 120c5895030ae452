/*
 * Wraps a lower-level Transport so that every physical connection must pass a version-and-address
 * handshake before it is handed out as a DrawbridgeConnection. bind binds the wrapped transport,
 * resolves the public and internal addresses, and starts a manager actor that queues events until
 * the caller's binding listener future completes. connect sends a ConnectUnderlying to the manager
 * created by the latest bind, so bind must have completed first. The manager spawns one
 * ProtocolStateActor per inbound or outbound connection. That FSM moves from Closed or
 * WaitHandshake to Open, completes the connect promise or notifies the binding listener, then
 * forwards payloads and answers pings.
 */
package com.melritix.drawbridge.endpoint

import java.util.concurrent.ThreadLocalRandom

import akka.{ AkkaException, OnlyCauseStackTrace }
import akka.actor.SupervisorStrategy.Stop
import akka.actor._
import akka.dispatch.RequiresMessageQueue
import akka.dispatch.UnboundedMessageQueueSemantics
import akka.drawbridge.DARP
import akka.pattern.pipe
import akka.util.ByteString
import com.melritix.drawbridge.ConnectionManager
import com.melritix.drawbridge.endpoint.DrawbridgeBindingEvent.InboundConnection
import com.melritix.drawbridge.endpoint.DrawbridgeProtocolTransport._
import com.melritix.drawbridge.endpoint.ProtocolStateActor._
import com.melritix.drawbridge.protocol._
import com.melritix.drawbridge.transport.{ Address ⇒ _, _ }
import com.melritix.drawbridge.transport.ConnectionEvent.DisconnectReason

import scala.collection.immutable.Queue
import scala.concurrent.{ ExecutionContext, Future, Promise }
import scala.concurrent.duration._
import scala.util.{ Failure, Success }
import scala.util.control.NonFatal

private[drawbridge] object DrawbridgeProtocolTransport {
  val DrawbridgeScheme = "drawbridge"

  /**
   * The handshake accepts a peer only when the version list it sends contains
   * CurrentProtocolVersion, and SupportedProtocolVersions is the list this side sends.
   */
  val CurrentProtocolVersion = 1
  val SupportedProtocolVersions = Seq(CurrentProtocolVersion)

  sealed trait TransportOperation extends NoSerializationVerificationNeeded
  final case class ListenerRegistered(listener: DrawbridgeBindingListener) extends TransportOperation
  final case class ConnectUnderlying(remoteAddress: Address, connectionPromise: Promise[DrawbridgeConnection]) extends TransportOperation
  /**
   * Until upstreamListener completes, the manager queues every other message it receives.
   */
  final case class ListenUnderlying(listenAddress: Address, internalListenAddress: Address, upstreamListener: Future[DrawbridgeBindingListener]) extends TransportOperation
  /**
   * DeadLetterSuppression keeps a close() sent to an already stopped state actor out of
   * dead-letter logging.
   */
  final case class DisconnectUnderlying(reason: DisconnectReason = DisconnectReason.ConnectionClosed) extends TransportOperation with DeadLetterSuppression

  def actorAddress(sockAddr: com.melritix.drawbridge.transport.Address)(implicit system: ActorSystem): Address =
    akka.actor.Address(DrawbridgeScheme, system.name, Some(sockAddr.host), Some(sockAddr.port))

  def resolveHostname(hostname: String): String =
    hostname match {
      case "" | "0.0.0.0" ⇒ java.net.InetAddress.getLocalHost.getHostAddress
      case x              ⇒ x
    }
}

private[drawbridge] trait DrawbridgeProtocolTransport {
  /**
   * Gives each manager created through this instance a distinct name suffix. getAndIncrement makes
   * the first one drawbridgeProtocolManager.0, the next .1.
   */
  val DrawbridgeProtocolManagerId = new java.util.concurrent.atomic.AtomicInteger(0)

  def connect(address: Address): Future[DrawbridgeConnection]

  def bind(
    address: Address,
    bindAddress: Address,
    bindTimeout: FiniteDuration
  ): Future[(Address, Address, Promise[DrawbridgeBindingListener])]

}

private[drawbridge] class DrawbridgeProtocolTransportImpl(
  system: ExtendedActorSystem,
  wrappedTransport: Transport,
  codec: PduCodec
) extends DrawbridgeProtocolTransport {

  /**
   * Written in interceptBind on a dispatcher thread and read by connect on the caller's thread, so
   * it is volatile. Every bind replaces it, so connect always targets the newest manager.
   */
  @volatile protected var manager: ActorRef = _

  private def interceptBind(
    listenAddress: Address,
    internalListenAddress: Address,
    listenerFuture: Future[DrawbridgeBindingListener]
  ): BindingListener = {
    val managerName = s"drawbridgeProtocolManager.${DrawbridgeProtocolManagerId.getAndIncrement}"
    val managerProps = DrawbridgeProtocolManager.props(wrappedTransport).withDeploy(Deploy.local)

    // Deploy.local pins the manager to this system.
    manager = system.systemActorOf(DARP(system).configureDispatcher(managerProps.withDeploy(Deploy.local)), managerName)
    // Must be the manager's first useful message: it records both addresses and starts waiting for
    // the caller's listener.
    manager ! ListenUnderlying(listenAddress, internalListenAddress, listenerFuture)

    // Handed to the wrapped transport as its binding listener, wrapping the manager, whose ready
    // state handles BindingEvent.InboundConnection.
    new ActorBindingListener(manager)
  }

  private def interceptConnect(remoteAddress: Address, connectionPromise: Promise[DrawbridgeConnection]): Unit = {
    manager ! ConnectUnderlying(remoteAddress, connectionPromise)
  }

  /**
   * The returned future is completed by the outbound state actor once the handshake ends. It is
   * failed if the transport connect fails or the actor stops before the handshake finishes.
   */
  def connect(address: Address): Future[DrawbridgeConnection] = {
    val connectionPromise: Promise[DrawbridgeConnection] = Promise()
    interceptConnect(address, connectionPromise)
    connectionPromise.future
  }

  /**
   * The caller must complete the returned promise with its own listener. The manager waits on that
   * promise's future before accepting connections.
   */
  def bind(address: Address, bindAddress: Address, bindTimeout: FiniteDuration): Future[(Address, Address, Promise[DrawbridgeBindingListener])] = {
    val upstreamListenerPromise: Promise[DrawbridgeBindingListener] = Promise()
    // A failed wrapped bind leaves the returned future failed, and no manager is created.
    wrappedTransport.bind(com.melritix.drawbridge.transport.Address(bindAddress), bindTimeout).map { binding ⇒
      // A missing or zero port means use the port actually bound. Example: address port 0 with
      // bound port 40123 gives 40123, while a configured 2552 is kept. The internal address below
      // follows the same rule.
      val resolvedAddress = akka.actor.Address(
        address.protocol, address.system,
        resolveHostname(address.host.getOrElse("")),
        if (address.port.getOrElse(0) != 0) address.port.get else binding.address.port
      )

      val resolvedInternalAddress = akka.actor.Address(
        bindAddress.protocol, bindAddress.system,
        resolveHostname(bindAddress.host.getOrElse("")),
        if (bindAddress.port.getOrElse(0) != 0) bindAddress.port.get else binding.address.port
      )

      // trySuccess leaves the binding's promise untouched if it was already completed.
      binding.listenerPromise.trySuccess(
        interceptBind(resolvedAddress, resolvedInternalAddress, upstreamListenerPromise.future)
      )

      (resolvedAddress, resolvedInternalAddress, upstreamListenerPromise)
    }(system.dispatcher)
  }

}

/**
 * INTERNAL API
 */
private[drawbridge] object DrawbridgeProtocolManager {
  def props(wrappedTransport: Transport): Props = Props(new DrawbridgeProtocolManager(wrappedTransport))
}

/**
 * INTERNAL API
 */
private[drawbridge] class DrawbridgeProtocolManager(private val wrappedTransport: Transport)
    extends Actor with RequiresMessageQueue[UnboundedMessageQueueSemantics] {

  /**
   * Holds messages that arrive before the listener is known, such as early InboundConnection or
   * ConnectUnderlying, in arrival order.
   */
  private var delayedEvents = Queue.empty[Any]

  protected var bindingListener: DrawbridgeBindingListener = _
  protected var localAddress: Address = _
  protected var internalLocalAddress: Address = _

  /**
   * Counts children so that two connections with the same remote address still get distinct actor
   * names, e.g. suffix -3 for the third child.
   */
  private var stateActorId: Long = 0L

  private def nextStateActorId() = {
    stateActorId += 1
    stateActorId
  }

  /**
   * A child that throws a non-fatal exception, such as a PDU decode error, is stopped rather than
   * restarted. Only that one connection's actor is affected, and its onTermination runs.
   */
  override val supervisorStrategy = OneForOneStrategy() {
    case NonFatal(_) ⇒ Stop
  }

  def receive = {
    case ListenUnderlying(listenAddress, internalListenAddress, upstreamListenerFuture) ⇒
      localAddress = listenAddress
      internalLocalAddress = internalListenAddress

      // A failed future arrives as Status.Failure, which the catch-all case below queues like any
      // other message, so the manager then stays in receive.
      pipe(upstreamListenerFuture.map(listener ⇒ ListenerRegistered(listener))(context.dispatcher))(context.dispatcher).pipeTo(self)

    case ListenerRegistered(listener) ⇒
      bindingListener = listener
      // Replayed messages go to the back of the mailbox and are processed only after
      // become(ready), so the ready behaviour handles them in their original order.
      delayedEvents foreach { self.tell(_, Actor.noSender) }
      delayedEvents = Queue.empty[Any]
      context.become(ready)

    case msg ⇒ delayedEvents = delayedEvents.enqueue(msg)
  }

  private def stateActorNameFor(address: Address): String =
    "drawbridgeProtocol-" + AddressUrlEncoder(address) + "-" + nextStateActorId()

  private def stateActorNameFor(socketAddress: com.melritix.drawbridge.transport.Address): String =
    "drawbridgeProtocol-" + socketAddress.host + ":" + socketAddress.port + "-" + nextStateActorId()

  /**
   * Messages other than these two, including a second ListenUnderlying, are unhandled here.
   */
  def ready: Receive = {
    case BindingEvent.InboundConnection(connection) ⇒
      // The mutable fields are copied into locals because Props(new ...) evaluates its creator
      // later, on another thread. The closure must capture values, not the actor's fields.
      val stateActorLocalAddress = localAddress
      val stateActorInternalLocalAddress = internalLocalAddress
      val stateActorBindingListener = bindingListener

      // The inbound child gets a new PduCodecV1.
      context.actorOf(
        DARP(context.system).configureDispatcher(ProtocolStateActor.inboundProps(
          stateActorLocalAddress,
          stateActorInternalLocalAddress,
          connection,
          stateActorBindingListener,
          new PduCodecV1)
        ),
        stateActorNameFor(connection.remoteAddress)
      )

    case ConnectUnderlying(remoteAddress, connectionPromise) ⇒
      createOutboundStateActor(remoteAddress, connectionPromise)
  }

  /**
   * The outbound child starts connecting as soon as it is constructed, and it alone completes
   * connectionPromise.
   */
  private def createOutboundStateActor(remoteAddress: Address, connectionPromise: Promise[DrawbridgeConnection]): Unit = {
    val stateActorLocalAddress = localAddress
    val stateActorWrappedTransport = wrappedTransport
    context.actorOf(
      DARP(context.system).configureDispatcher(ProtocolStateActor.outboundProps(
        stateActorLocalAddress,
        remoteAddress,
        connectionPromise,
        stateActorWrappedTransport,
        new PduCodecV1)
      ),
      stateActorNameFor(remoteAddress)
    )
  }

}

/**
 * Handle given to the user after a finished handshake. Writes go straight to the underlying
 * connection from the caller's thread, while close and ping go through the state actor. The
 * counters are shared with that actor.
 */
private[drawbridge] class DrawbridgeConnection(
    val localAddress: Address,
    val remoteAddress: Address,
    val listenerPromise: Promise[ConnectionListener],
    connection: Connection,
    val sessionKey: Int,
    stateActor: ActorRef,
    codec: PduCodec,
    pingManager: PingManager,
    messagesSentCounter: java.util.concurrent.atomic.AtomicLong,
    messagesReceivedCounter: java.util.concurrent.atomic.AtomicLong
) {

  def physicalLocalAddress: com.melritix.drawbridge.transport.Address = connection.localAddress
  def physicalRemoteAddress: com.melritix.drawbridge.transport.Address = connection.remoteAddress

  /**
   * Returns false if the underlying write refuses the bytes. There is no retry, and only accepted
   * writes are counted.
   */
  def write(payload: ByteString): Boolean = {
    writeBytes(codec.encodePdu(Pdu.Payload(payload)))
  }

  def writeControlMessage(msg: ByteString): Boolean = {
    writeBytes(codec.encodePdu(Pdu.ControlMessage(msg)))
  }

  private def writeBytes(bytes: ByteString): Boolean = {
    val sent = connection.write(bytes)
    if (sent) messagesSentCounter.incrementAndGet()
    sent
  }

  def bytesSent: Long = connection.bytesSent
  def bytesReceived: Long = connection.bytesReceived

  def messagesSent: Long = messagesSentCounter.get()
  def messagesReceived: Long = messagesReceivedCounter.get()

  /**
   * Asynchronous. In Open the state actor first sends a Disconnect PDU; in Closed it only stops.
   */
  def close(): Unit = stateActor ! DisconnectUnderlying(DisconnectReason.ConnectionClosed)

  /**
   * Only enqueues a tick. The ping itself is written by the state actor, which handles ticks only
   * in Open.
   */
  def sendPing(): Unit = pingManager.sendPing()
  def roundTripTime: FiniteDuration = pingManager.roundTripTime

  // Forwards the user's listener to the underlying connection's promise on the global context.
  // trySuccess leaves that promise unchanged when the state actor has already completed it with
  // its own listener.
  listenerPromise.future.onComplete {
    case Success(listener) ⇒ connection.listenerPromise.trySuccess(listener)
    case Failure(e)        ⇒ connection.listenerPromise.failure(e)
  }(ExecutionContext.global)
}

object ProtocolStateActor {
  /**
   * Delay before retrying a handshake, Accept or ping write that the connection refused.
   */
  val RetryWriteInterval: FiniteDuration = 100.milliseconds
  /**
   * Period of the repeating ping timer started when a connection enters Open.
   */
  val PingInterval: FiniteDuration = 5.seconds

  /**
   * Only outbound actors use Closed, while waiting for the transport connect. Inbound actors start
   * in WaitHandshake.
   */
  sealed trait ConnectionState
  object ConnectionState {
    case object Closed extends ConnectionState
    case object WaitHandshake extends ConnectionState
    case object Open extends ConnectionState
  }

  // Event types
  final case class TransportConnected(connection: Connection) extends NoSerializationVerificationNeeded
  final case class ConnectionListenerRegistered(listener: ConnectionListener) extends NoSerializationVerificationNeeded
  case object DrawbridgePingTick extends NoSerializationVerificationNeeded
  case object DrawbridgePingRetryTick extends NoSerializationVerificationNeeded

  sealed trait ProtocolStateData

  object ProtocolStateData {
    sealed trait InitialProtocolStateData extends ProtocolStateData

    final case class OutboundNotConnected(transport: Transport) extends InitialProtocolStateData
    /**
     * sendingState is the next message this side must send, and receivingState is the one it
     * expects next. Outbound starts at (ConnectionInfo, SupportedVersions) because it has already
     * sent versions.
     */
    case class HandshakeStateData(sendingState: HandshakeMessage, receivingState: HandshakeMessage) extends ProtocolStateData

    /**
     * Advanced by nextMessage in the order SupportedVersions, ConnectionInfo, Accept, DoneSending.
     */
    sealed trait HandshakeMessage
    case object SupportedVersionsMessage extends HandshakeMessage
    case object ConnectionInfoMessage extends HandshakeMessage
    case object AcceptMessage extends HandshakeMessage
    case object DoneSending extends HandshakeMessage

    case object InboundNotConnected extends InitialProtocolStateData
    /**
     * Open, but the user has not yet supplied a listener. Payload and control PDUs wait here in
     * arrival order.
     */
    final case class ConnectedWaitListener(connectionListener: Future[ConnectionListener], queue: Queue[Pdu]) extends ProtocolStateData
    final case class ListenerReady(listener: ConnectionListener) extends ProtocolStateData
  }

  private[drawbridge] def outboundProps(
    localAddress: Address,
    remoteAddress: Address,
    connectionPromise: Promise[DrawbridgeConnection],
    transport: Transport,
    codec: PduCodec
  ): Props = Props(new ProtocolStateActor(localAddress, remoteAddress, connectionPromise, transport, codec)).withDeploy(Deploy.local)

  private[drawbridge] def inboundProps(
    localAddress: Address,
    internalLocalAddress: Address,
    connection: Connection,
    bindingListener: DrawbridgeBindingListener,
    codec: PduCodec
  ): Props = Props(new ProtocolStateActor(localAddress, internalLocalAddress, connection, bindingListener, codec)).withDeploy(Deploy.local)
}

/**
 * One actor per physical connection, with initialData selecting the role. Outbound actors know the
 * remote address and promise up front. Inbound actors get the connection and binding listener; the
 * remote address arrives in ConnectionInfo.
 */
private[drawbridge] class ProtocolStateActor(
    private val initialData: ProtocolStateActor.ProtocolStateData.InitialProtocolStateData,
    private val localAddress: Address,
    private val internalLocalAddress: Option[Address],
    private val codec: PduCodec,
    private var connectionOption: Option[Connection],
    private var remoteAddressOption: Option[Address],
    private val bindingListenerOption: Option[DrawbridgeBindingListener],
    private val connectionPromiseOption: Option[Promise[DrawbridgeConnection]]
) extends Actor with FSM[ProtocolStateActor.ConnectionState, ProtocolStateActor.ProtocolStateData] with RequiresMessageQueue[UnboundedMessageQueueSemantics] with ActorLogging {
  import com.melritix.drawbridge.protocol.Pdu._

  // This constructor is for outbound connections
  def this(
    localAddress: Address,
    remoteAddress: Address,
    connectionPromise: Promise[DrawbridgeConnection],
    transport: Transport,
    codec: PduCodec
  ) = this(
    ProtocolStateActor.ProtocolStateData.OutboundNotConnected(transport),
    localAddress,
    None,
    codec,
    None,
    Some(remoteAddress),
    None,
    Some(connectionPromise)
  )

  // This constructor is for inbound connections
  def this(localAddress: Address,
           internalLocalAddress: Address,
           connection: Connection,
           bindingListener: DrawbridgeBindingListener,
           codec: PduCodec
  ) = this(
    ProtocolStateActor.ProtocolStateData.InboundNotConnected,
    localAddress,
    Some(internalLocalAddress),
    codec,
    Some(connection),
    None,
    Some(bindingListener),
    None
  )

  import ConnectionState._
  import ProtocolStateData._

  implicit val system = context.system

  var acceptedProtocolVersion: Int = _
  /**
   * A fresh random value per connection. It is sent in ConnectionInfo and XORed with the peer's
   * value to form sessionKey.
   */
  var localHalfKey: Int = ThreadLocalRandom.current.nextInt()
  var remoteHalfKeyOption: Option[Int] = None

  // sending pings and pongs
  private var nextPingId = 0

  /**
   * Pings and Pongs the connection has not accepted yet. Only the head is retried, so they leave
   * in order.
   */
  private var pingSendQueue: Vector[Pdu] = Vector()

  // we only keep track of sent pings together with their send time
  // when we receive a pong, pending pings with a different id are dropped and
  // the round trip time is computed from the matching ping
  // the pongs we receive are not tracked
  @volatile private var pendingPings = Vector[(Ping, Long)]()

  /**
   * Read by pingManager from user threads, hence volatile.
   */
  @volatile private var lastRoundTripTimeMillis: Long = 0L

  /**
   * Shared with DrawbridgeConnection, so the counts include handshake, ping and user writes alike.
   */
  private val messagesSentCounter = new java.util.concurrent.atomic.AtomicLong()
  private val messagesReceivedCounter = new java.util.concurrent.atomic.AtomicLong()

  /**
   * Called from user threads, so sendPing only messages the actor and roundTripTime only reads
   * volatile fields. The result is the larger of the last measured RTT and the age of the oldest
   * unanswered ping. Example: last RTT 20 ms and a ping unanswered for 300 ms gives 300 ms.
   */
  val pingManager = new PingManager {
    // self is captured at construction so that calls from other threads never touch context.
    private val protocolStateActor = context.self

    override def sendPing(): Unit =
      protocolStateActor ! DrawbridgePingTick

    override def roundTripTime: FiniteDuration =
      FiniteDuration(math.max(lastRoundTripTimeMillis, pendingPingTimeMillis), MILLISECONDS)

    private def pendingPingTimeMillis: Long = {
      // Read once so that the emptiness check and head use the same snapshot.
      val pings = pendingPings
      if (pings.isEmpty) {
        0
      } else {
        // The head is the oldest ping because new ones are appended.
        val (_, sentNanos) = pings.head
        (System.nanoTime() - sentNanos) / 1000000L
      }
    }
  }

  // Runs at construction. Outbound begins the transport connect immediately; its
  // TransportConnected or Status.Failure arrives while in Closed.
  initialData match {
    case d: OutboundNotConnected ⇒
      pipe(d.transport.connect(com.melritix.drawbridge.transport.Address(remoteAddressOption.get))
        .map(TransportConnected)(context.dispatcher))(context.dispatcher).pipeTo(self)
      startWith(Closed, d)

    case d @ InboundNotConnected ⇒
      // The inbound connection is given a listener wrapping this actor right away, so its events
      // reach the FSM before the peer's versions arrive.
      connectionOption.foreach(_.listenerPromise.success(new ActorConnectionListener(self)))
      startWith(WaitHandshake, d)
  }

  when(Closed) {
    // The promise is failed here, so the later tryFailure in onTermination does nothing. A
    // ConnectionException ends with a normal stop after logging; other errors stop with the
    // failure as the reason.
    case Event(Status.Failure(e), OutboundNotConnected(_)) ⇒
      connectionPromiseOption.foreach(_.failure(e))
      e match {
        case x: ConnectionException ⇒
          log.error("connection exception: " + x.getMessage)
          stop()

        case e ⇒ stop(FSM.Failure(e))
      }

    // Outbound sends its versions first. If the write is refused, the same TransportConnected is
    // rescheduled; trySuccess and reassigning connectionOption make the repeat harmless.
    case Event(TransportConnected(connection), OutboundNotConnected(_)) ⇒
      connection.listenerPromise.trySuccess(new ActorConnectionListener(self))
      connectionOption = Some(connection)

      if (sendSupportedVersions())
        goto(WaitHandshake) using HandshakeStateData(
          sendingState = ConnectionInfoMessage,
          receivingState = SupportedVersionsMessage
        )
      else {
        setTimer("supported-versions-retry", TransportConnected(connection), RetryWriteInterval, repeat = false)
        stay()
      }

    case Event(ConnectionEvent.Disconnected(reason), OutboundNotConnected(_)) ⇒
      stop(FSM.Failure(reason))

    // Nothing is open yet, so no Disconnect PDU can be sent.
    case Event(DisconnectUnderlying(reason), _) ⇒
      // No connection open - reason is not used
      stop()

    case Event(x, y) ⇒
      stay()
  }

  // Handles two data shapes: HandshakeStateData during the exchange, and InboundNotConnected
  // before an inbound peer's versions arrive.
  when(WaitHandshake) {
    case Event(ConnectionEvent.Disconnected(reason), _) ⇒
      stop(FSM.Failure(reason))

    // The whole event is kept so that a refused write can re-deliver the same payload and repeat
    // this step.
    case Event(payload @ ConnectionEvent.InboundPayload(p), HandshakeStateData(sendingState, receivingState)) ⇒
      decodePdu(p) match {
        case SupportedVersions(versions) if receivingState == SupportedVersionsMessage && versions.contains(CurrentProtocolVersion) ⇒
          acceptedProtocolVersion = CurrentProtocolVersion
          // Outbound trace: (ConnectionInfo, SupportedVersions) receives versions, sends
          // ConnectionInfo, and becomes (Accept, ConnectionInfo). On a refused write the data is
          // left unchanged for the retry.
          sendNextMessage(payload, sendingState, nextMessage(receivingState))

        // The peer must address this side by its public or internal address; anything else ends
        // the handshake.
        case ConnectionInfo(_, dest, _) if receivingState == ConnectionInfoMessage && !isValidLocalAddress(dest) ⇒
          log.warning(s"Received incorrect ConnectionInfo dest $dest, expected $localAddress")
          sendDisconnect()
          stop()

        case ConnectionInfo(from, dest, halfKey) if receivingState == ConnectionInfoMessage ⇒
          remoteHalfKeyOption = Some(halfKey)
          // Only the inbound side is still due to send ConnectionInfo at this point. It learns the
          // peer's address here, and its reply becomes (Accept, Accept). Outbound is at Accept, so
          // it keeps its known address and sends Accept.
          if (sendingState == ConnectionInfoMessage) {
            remoteAddressOption = Some(from)
          }
          sendNextMessage(payload, sendingState, nextMessage(receivingState))

        // Inbound, still due to send Accept, replies with Accept and then opens. Outbound, at
        // DoneSending, opens directly and completes its connect promise.
        case Accept if receivingState == AcceptMessage ⇒
          if (sendingState == AcceptMessage) {
            if (sendAccept()) {
              setTimer("drawbridge-ping", DrawbridgePingTick, PingInterval, repeat = true)
              goto(Open) using ConnectedWaitListener(
                notifyInboundListener(remoteAddressOption.get, bindingListenerOption.get),
                queue = Queue()
              )
            } else {
              // The Accept payload is re-delivered later so that the reply is attempted again.
              setTimer("accept-retry", ConnectionEvent.InboundPayload(p), RetryWriteInterval, repeat = false)
              stay()
            }
          } else {
            setTimer("drawbridge-ping", DrawbridgePingTick, PingInterval, repeat = true)
            goto(Open) using ConnectedWaitListener(
              notifyOutboundListener(),
              queue = Queue()
            )
          }

        case Disconnect(reason) ⇒
          stop(FSM.Failure(reason))

        // Reached when the peer's versions do not include CurrentProtocolVersion.
        case supportedVersions: SupportedVersions ⇒
          log.warning(s"Failed to negotiate protocol version, received ${supportedVersions.versions} from remote system")
          sendDisconnect()
          stop()

        // Any other PDU, or an expected PDU arriving out of order, ends the handshake.
        case other ⇒
          log.warning(s"Received unexpected message $other")
          sendDisconnect()
          stop()
      }

    // An inbound peer must speak first with SupportedVersions. If its list lacks our version, it
    // falls to the catch-all case and is disconnected without logging.
    case Event(ev @ ConnectionEvent.InboundPayload(p), InboundNotConnected) ⇒
      decodePdu(p) match {
        case Disconnect(reason) ⇒ stop(FSM.Failure(reason))

        case SupportedVersions(versions) if versions.contains(CurrentProtocolVersion) ⇒
          acceptedProtocolVersion = CurrentProtocolVersion
          // Inbound answers with its own versions and then expects ConnectionInfo. On a refused
          // write the event is re-delivered and the data is left unchanged.
          if (sendSupportedVersions()) {
            // We sent our supported versions, now ConnectionInfo is exchanged in both directions
            stay() using HandshakeStateData(
              sendingState = ConnectionInfoMessage,
              receivingState = ConnectionInfoMessage
            )
          } else {
            setTimer("supported-versions-retry", ev, RetryWriteInterval, repeat = false)
            stay()
          }

        case _ ⇒
          sendDisconnect()
          stop()
      }
  }

  when(Open) {
    case Event(ConnectionEvent.Disconnected(reason), _) ⇒
      stop(FSM.Failure(reason))

    case Event(ConnectionEvent.InboundPayload(p), _) ⇒
      // Every inbound PDU is counted, including pings, pongs and ignored ones.
      messagesReceivedCounter.incrementAndGet()

      decodePdu(p) match {
        case Disconnect(reason) ⇒ stop(FSM.Failure(reason))

        case Ping(id) ⇒
          // Pongs share the send queue, so they leave behind any unsent pings.
          pingSendQueue :+= Pong(id)
          processPingSendQueue()
          stay()

        case Pong(id) ⇒
          // Pings older than the matched id are dropped as lost. Example: pending ids 3, 4, 5 and
          // pong 4 drops 3, measures from 4, and keeps 5.
          while (!pendingPings.isEmpty && pendingPings.head._1.id != id) {
            log.warning(s"did not receive pong for ping with id: ${pendingPings.head._1.id}!")
            pendingPings = pendingPings.tail
          }

          if (pendingPings.isEmpty) {
            log.warning(s"received pong with unknown id: $id!")
          } else {
            val (_, sentNanos) = pendingPings.head
            pendingPings = pendingPings.tail
            lastRoundTripTimeMillis = (System.nanoTime() - sentNanos) / 1000000L
          }
          stay()

        case payload: Payload ⇒
          stateData match {
            case ConnectedWaitListener(listenerFuture, queue) ⇒ stay() using ConnectedWaitListener(listenerFuture, queue.enqueue(payload))
            case ListenerReady(listener)                      ⇒ notifyPdu(listener, payload); stay()
            case other ⇒
              throw new DrawbridgeProtocolException(s"unhandled message in state Open(InboundPayload) with type [${safeClassName(other)}]")
          }

        case msg: ControlMessage ⇒
          stateData match {
            case ConnectedWaitListener(listenerFuture, queue) ⇒ stay() using ConnectedWaitListener(listenerFuture, queue.enqueue(msg))
            case ListenerReady(listener)                      ⇒ notifyPdu(listener, msg); stay()
            case other ⇒
              throw new DrawbridgeProtocolException(s"unhandled message in state Open(InboundPayload) with type [${safeClassName(other)}]")
          }

        case unexpected ⇒
          // Ignore garbage
          stay()
      }

    case Event(DisconnectUnderlying(reason), _) ⇒
      sendDisconnect()
      stop()

    // The queue is flushed in order before switching to ListenerReady. The actor handles one
    // message at a time, so later PDUs cannot overtake queued ones.
    case Event(ConnectionListenerRegistered(listener), ConnectedWaitListener(_, queue)) ⇒
      queue foreach { pdu => notifyPdu(listener, pdu) }
      stay() using ListenerReady(listener)

    case Event(DrawbridgePingTick, _) ⇒
      // The time is taken at enqueue, not at the write, so any time spent waiting in the queue
      // counts towards the RTT.
      val now = System.nanoTime()
      val ping = Ping(nextPingId)
      nextPingId += 1

      pingSendQueue :+= ping
      pendingPings :+= ((ping, now))

      processPingSendQueue()
      stay()

    case Event(DrawbridgePingRetryTick, _) ⇒
      processPingSendQueue()
      stay()
  }

  // On every stop, fails a pending connect promise or tells the user's listener, depending on the
  // data, and closes the transport connection if one exists.
  onTermination {
    case StopEvent(reason, _, OutboundNotConnected(transport)) ⇒
      // tryFailure is used because the Closed failure case may already have failed the promise.
      // The cause is null unless the reason is an FSM.Failure holding a Throwable.
      connectionPromiseOption.foreach(
        _.tryFailure(new DrawbridgeProtocolException(
          "Transport failure before handshake started",
          toThrowable(reason))
        )
      )
      connectionOption.foreach(_.close())

    case StopEvent(reason, _, HandshakeStateData(_, _)) ⇒
      connectionPromiseOption.foreach(_.tryFailure(new DrawbridgeProtocolException(
        "Transport disconnected before handshake finished"
      )))
      connectionOption.foreach(_.close())

    case StopEvent(reason, _, ConnectedWaitListener(listenerFuture, queue)) ⇒
      // A DisconnectReason carried by the stop is passed on, e.g. from a Disconnected event; any
      // other reason becomes ConnectionClosed.
      val disconnectNotification = reason match {
        case FSM.Failure(d: DisconnectReason) ⇒ d
        case _                                ⇒ DisconnectReason.ConnectionClosed
      }
      // The listener is not known yet, so the notice is sent when the future completes, which may
      // be after this actor is gone.
      listenerFuture.foreach {
        _.notify(ConnectionEvent.Disconnected(disconnectNotification))
      }(context.dispatcher)
      connectionOption.foreach(_.close())

    case StopEvent(reason, _, ListenerReady(listener)) ⇒
      val disconnectNotification = reason match {
        case FSM.Failure(d: DisconnectReason) ⇒ d
        case _                                ⇒ DisconnectReason.ConnectionClosed
      }
      listener.notify(ConnectionEvent.Disconnected(disconnectNotification))
      connectionOption.foreach(_.close())

    case StopEvent(reason, _, InboundNotConnected) ⇒
      connectionOption.foreach(_.close())
  }

  override def postStop(): Unit = {
    // Cancels the repeating ping timer and any pending ping-queue retry before the FSM's own
    // cleanup.
    cancelTimer("drawbridge-ping")
    cancelTimer("drawbridge-process-ping-send-queue")
    super.postStop()
  }

  /**
   * Writes from the head until the queue is empty or a write is refused. Anything left triggers a
   * single retry tick; setTimer with the same name replaces a pending one.
   */
  def processPingSendQueue(): Unit = {
    while (!pingSendQueue.isEmpty && send(pingSendQueue.head)) {
      pingSendQueue = pingSendQueue.tail
    }
    if (!pingSendQueue.isEmpty) {
      setTimer("drawbridge-process-ping-send-queue", DrawbridgePingRetryTick, RetryWriteInterval, repeat = false)
    }
  }

  private def isValidLocalAddress(address: Address): Boolean = {
    localAddress == address || internalLocalAddress.exists(_ == address)
  }

  /**
   * Payloads go to the user's listener. Control messages are decoded and sent to the
   * ConnectionManager actor instead, which needs a known remote address. Other PDUs are dropped.
   */
  private def notifyPdu(listener: ConnectionListener, pdu: Pdu): Unit = pdu match {
    case Payload(payload) ⇒
      listener notify ConnectionEvent.InboundPayload(payload)

    case ControlMessage(msg) ⇒
      ConnectionManager() ! Protocol.decodeControlMessage(
        msg = msg,
        provider = DARP(system).provider,
        localAddress = localAddress,
        remoteAddress = remoteAddressOption.get
      )

    case _ ⇒
  }

  // Sends the pending handshake message and advances the sending state; retries later if the write failed
  private def sendNextMessage(inboundPayload: ConnectionEvent.InboundPayload, sendingState: HandshakeMessage, receivingState: HandshakeMessage): State = {
    // On success only the sending state advances. The new receivingState was already computed by
    // the caller.
    if (doNextSend(sendingState)) {
      stay() using HandshakeStateData(
        sendingState = nextMessage(sendingState),
        receivingState = receivingState
      )
    } else {
      setTimer("handshake-retry", inboundPayload, RetryWriteInterval, repeat = false)
      stay()
    }
  }

  /**
   * DoneSending writes nothing and reports success, so the step always advances.
   */
  private def doNextSend(sendingState: HandshakeMessage): Boolean = sendingState match {
    case SupportedVersionsMessage ⇒ sendSupportedVersions()
    case ConnectionInfoMessage    ⇒ sendConnectionInfo(localAddress, remoteAddressOption.get)
    case AcceptMessage            ⇒ sendAccept()
    case DoneSending              ⇒ true
  }

  /**
   * DoneSending maps to itself, so further calls stay at the end.
   */
  private def nextMessage(sendingState: HandshakeMessage): HandshakeMessage = sendingState match {
    case SupportedVersionsMessage ⇒ ConnectionInfoMessage
    case ConnectionInfoMessage    ⇒ AcceptMessage
    case AcceptMessage            ⇒ DoneSending
    case DoneSending              ⇒ DoneSending
  }

  private def toThrowable(obj: AnyRef): Throwable = obj match {
    case FSM.Failure(thrown: Throwable) ⇒ thrown
    case _                              ⇒ null
  }

  /**
   * When the user completes the promise, the listener arrives as ConnectionListenerRegistered,
   * which Open uses to flush its queue.
   */
  private def listenForListenerRegistration(listenerPromise: Promise[ConnectionListener]) {
    pipe(listenerPromise.future.map(ConnectionListenerRegistered.apply)(context.dispatcher))(context.dispatcher).pipeTo(self)
  }

  /**
   * Must run once per connection, since it completes the connect promise with the finished
   * connection. Both sides' half keys must already be known.
   */
  private def notifyOutboundListener(): Future[ConnectionListener] = {
    val listenerPromise = Promise[ConnectionListener]
    listenForListenerRegistration(listenerPromise)

    connectionPromiseOption.get.success(new DrawbridgeConnection(
      localAddress = localAddress,
      remoteAddress = remoteAddressOption.get,
      listenerPromise = listenerPromise,
      connection = connectionOption.get,
      sessionKey = localHalfKey ^ remoteHalfKeyOption.get,
      stateActor = self,
      codec = codec,
      pingManager = pingManager,
      messagesSentCounter = messagesSentCounter,
      messagesReceivedCounter = messagesReceivedCounter
    ))

    listenerPromise.future
  }

  private def notifyInboundListener(remoteOrigin: Address, bindingListener: DrawbridgeBindingListener): Future[ConnectionListener] = {
    val listenerPromise = Promise[ConnectionListener]
    listenForListenerRegistration(listenerPromise)

    bindingListener.notify(InboundConnection(new DrawbridgeConnection(
      localAddress = localAddress,
      remoteAddress = remoteOrigin,
      listenerPromise = listenerPromise,
      connection = connectionOption.get,
      sessionKey = localHalfKey ^ remoteHalfKeyOption.get,
      stateActor = self,
      codec = codec,
      pingManager = pingManager,
      messagesSentCounter = messagesSentCounter,
      messagesReceivedCounter = messagesReceivedCounter
    )))

    listenerPromise.future
  }

  private def safeClassName(obj: AnyRef): String = if (obj == null) "null" else obj.getClass.getName

  /**
   * A decode failure is thrown, so the parent's supervisor strategy stops this actor and
   * onTermination closes the connection.
   */
  private def decodePdu(pdu: ByteString): Pdu = {
    codec.decodePdu(pdu) match {
      case Success(raw) ⇒ raw
      case Failure(e) ⇒
        throw new DrawbridgeProtocolException("Error while decoding incoming drawbridge PDU", e)
    }
  }

  private def sendDisconnect(): Boolean = send(Disconnect(""))
  private def sendSupportedVersions(): Boolean = send(SupportedVersions(SupportedProtocolVersions))
  private def sendConnectionInfo(origin: Address, dest: Address): Boolean = send(ConnectionInfo(origin, dest, localHalfKey))
  private def sendAccept(): Boolean = send(Accept)

  /**
   * Returns false when there is no connection yet or the write is refused. Only accepted writes
   * are counted.
   */
  private def send(pdu: Pdu): Boolean = connectionWrite(codec.encodePdu(pdu))

  private def connectionWrite(data: ByteString): Boolean = {
    val sent = connectionOption.map(_.write(data)) getOrElse false
    if (sent) {
      messagesSentCounter.incrementAndGet()
    }
    sent
  }

}

/**
 * Delivers binding events to the wrapped actor with a plain tell, without a sender.
 */
final case class DrawbridgeBindingListener(actor: ActorRef) {
  def notify(event: DrawbridgeBindingEvent): Unit = actor ! event
}

sealed trait DrawbridgeBindingEvent extends NoSerializationVerificationNeeded

object DrawbridgeBindingEvent {
  final case class InboundConnection(connection: DrawbridgeConnection) extends DrawbridgeBindingEvent
}

/**
 * Implemented inside the state actor. It lets DrawbridgeConnection trigger pings and read the RTT
 * without access to the actor's state.
 */
private[drawbridge] trait PingManager {

  def sendPing(): Unit

  def roundTripTime: FiniteDuration

}

/**
 * OnlyCauseStackTrace makes the exception carry the cause's stack trace instead of its own; the
 * one-argument constructor passes no cause.
 */
@SerialVersionUID(1L)
class DrawbridgeProtocolException(msg: String, cause: Throwable) extends AkkaException(msg, cause) with OnlyCauseStackTrace {
  def this(msg: String) = this(msg, null)
}
