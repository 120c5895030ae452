/*
 * Endpoint actors for one remote address. EndpointWriter either takes a ready connection or asks
 * the transport to connect and pipes the result to itself. Once a connection exists it starts and
 * watches an EndpointReader, which decodes inbound payloads, dispatches them and reports receive
 * statistics back to the writer. The writer writes each Send directly while the connection accepts
 * writes. Otherwise it queues messages in FIFO order and drains them in small batches, with
 * adaptive backoff between attempts. Connection failures, reader termination and write errors
 * surface as EndpointException subclasses thrown from the writer.
 */
package com.melritix.drawbridge.endpoint

import java.io.NotSerializableException
import java.util.concurrent.locks.LockSupport
import akka.actor._
import akka.dispatch.MessageDispatcher
import akka.drawbridge.{AkkaAccess, DrawbridgeActorRefProvider, DARP, InboundMessageDispatcher, InboundMessageDispatcherImpl}
import akka.pattern.pipe
import akka.{AkkaException, OnlyCauseStackTrace}
import com.melritix.drawbridge.ConnectionManagerEvent.{ConnectionStats, MessageStats}
import com.melritix.drawbridge.protocol.{Protocol, PduCodec}
import com.melritix.drawbridge.transport.{ConnectionEvent, ActorConnectionListener}
import com.melritix.drawbridge.{DrawbridgeSettings, ConnectionManagerRequest, Utils}
import java.util.ArrayDeque
import scala.concurrent.Future
import scala.concurrent.duration.{FiniteDuration, Duration}
import scala.util.{Failure, Success, Try}
import scala.util.control.NonFatal

/**
 * INTERNAL API
 */
@SerialVersionUID(1L)
private[drawbridge] class EndpointException(msg: String, cause: Throwable) extends AkkaException(msg, cause) with OnlyCauseStackTrace {
  /**
   * Creates the exception with no cause, passing null to the two-argument constructor.
   */
  def this(msg: String) = this(msg, null)
}

/**
 * INTERNAL API
 */
@SerialVersionUID(1L)
private[drawbridge] class EndpointConnectionException(msg: String, cause: Throwable) extends EndpointException(msg, cause)

/**
 * INTERNAL API
 */
@SerialVersionUID(1L)
private[drawbridge] class EndpointDisconnectedException(msg: String) extends EndpointException(msg)

/**
 * INTERNAL API
 *
 * Receive statistics reported by an [[EndpointReader]] to its [[EndpointWriter]].
 */
private[drawbridge] case class MessageReceivedStats(senderOption: Option[ActorRef], recipient: ActorRef, bytes: Int)

private[drawbridge] object EndpointWriter {
  case object BackoffTimer
  case object FlushAndStop
  private case object FlushAndStopTimeout
  /**
   * Maximum writes per drain pass; a failed pass that wrote no more than this many messages in
   * total also triggers a full scheduler backoff.
   */
  private val SendBufferBatchSize = 5
  /**
   * Adaptive park bounds: 300,000 ns is 0.3 ms, and the maximum of 2,000,000 ns is 2 ms.
   */
  private val MinAdaptiveBackoffNanos = 300000L
  private val MaxAdaptiveBackoffNanos = 2000000L
  /**
   * 5,000,000,000 ns, so the large-buffer warning is logged at most once every five seconds.
   */
  private val LogBufferSizeInterval = 5000000000L
  /**
   * Starting and reset value for the high-water mark of writes between refused writes.
   */
  private val MaxWriteCount = 50

  /**
   * Signals that the outbound connection has been established.
   */
  final case class EndpointConnected(connection: DrawbridgeConnection) extends NoSerializationVerificationNeeded

  def props(connectionOption: Option[DrawbridgeConnection],
            localAddress: Address,
            remoteAddress: Address,
            transport: DrawbridgeProtocolTransport,
            settings: DrawbridgeSettings,
            codec: PduCodec): Props =
    Props(new EndpointWriter(connectionOption, localAddress, remoteAddress, transport, settings, codec))
}

/**
 * INTERNAL API
 */
private[drawbridge] class EndpointWriter(
  connectionOption: Option[DrawbridgeConnection],
  localAddress: Address,
  remoteAddress: Address,
  transport: DrawbridgeProtocolTransport,
  settings: DrawbridgeSettings,
  codec: PduCodec) extends Actor with ActorLogging {

  import EndpointWriter._
  import EndpointManager._

  /**
   * The cast is needed for deadLetters and for the serialization and deserialization calls, which
   * take the extended system.
   */
  implicit val extendedSystem = context.system.asInstanceOf[ExtendedActorSystem]

  /**
   * Threads of this dispatcher are parked during adaptive backoff, so that blocking stays off the
   * actor's own dispatcher.
   */
  val backoffDispatcher: MessageDispatcher = context.system.dispatchers.lookup("drawbridge.backoff-remote-dispatcher")
  /**
   * Set in preStart or on EndpointConnected; unhandled compares it against Terminated to detect a
   * lost reader.
   */
  var reader: Option[ActorRef] = None
  /**
   * None means the connection is still being established, and receive then starts in initializing.
   */
  var connectionOrActive = connectionOption
  /**
   * Supplies the increasing suffix that keeps reader child names unique.
   */
  val readerId = Iterator from 0

  /**
   * The decider rethrows a child's non-fatal error instead of returning a directive, and its
   * logging is turned off.
   */
  override val supervisorStrategy = OneForOneStrategy(loggingEnabled = false) {
    case NonFatal(e) => throw e
  }

  // Use an internal buffer instead of Stash for efficiency
  // stash/unstashAll is slow when many messages are stashed
  // IMPORTANT: it must be ensured that iterator() is not used, since that iterator is not stable over dequeues!
  val provider: DrawbridgeActorRefProvider = DARP(extendedSystem).provider
  /**
   * One dispatcher instance is handed to every reader this writer starts, for delivering inbound
   * messages.
   */
  val msgDispatcher = new InboundMessageDispatcherImpl(extendedSystem, provider, log)
  val buffer = new ArrayDeque[AnyRef]()
  /**
   * Time of the last large-buffer warning, used to throttle it.
   */
  var largeBufferLogTimestamp = System.nanoTime()

  /**
   * Per-peer counters keyed by actor path without address, replaced as a whole on each update.
   */
  class MessageStatsHolder(var stats: Map[String, MessageStats] = Map())

  /**
   * Local holds local senders of outbound and recipients of inbound messages; remote holds remote
   * recipients and remote senders.
   */
  val localPeerStatsHolder = new MessageStatsHolder()
  val remotePeerStatsHolder = new MessageStatsHolder()

  override def preStart(): Unit = {
    import context.dispatcher
    connectionOrActive match {
      case Some(connection) => reader = startReadEndpoint(connection)
      case None             => transport.connect(remoteAddress).map { EndpointConnected(_) } pipeTo self
    }
  }

  /**
   * Any restart fails immediately, so a failed writer can only be stopped and replaced.
   */
  override def postRestart(reason: Throwable): Unit =
    throw new IllegalStateException("EndpointWriter must not be restarted")

  /**
   * Buffered messages, including FlushAndStop markers, go to dead letters before the connection is
   * closed.
   */
  override def postStop(): Unit = {
    while (!buffer.isEmpty) extendedSystem.deadLetters ! buffer.poll()
    connectionOrActive foreach { _.close() }
  }

  def receive: Receive = if (connectionOrActive.isEmpty) initializing else writing

  /**
   * Stats work in any state: without a connection the counters read 0 and the round-trip time
   * reads Duration.Zero, and pending counts every buffered entry.
   */
  def defaultReceive: Receive = {
    case ConnectionManagerRequest.GetConnectionStats(address) =>
      val physicalAddress = connectionOrActive map { _.physicalRemoteAddress }
      val bytesSent = connectionOrActive map { _.bytesSent } getOrElse 0L
      val bytesReceived = connectionOrActive map { _.bytesReceived } getOrElse 0L
      val messagesSent = connectionOrActive map { _.messagesSent } getOrElse 0L
      val messagesReceived = connectionOrActive map { _.messagesReceived } getOrElse 0L
      val messagesPending = buffer.size
      val roundTripTime: FiniteDuration = connectionOrActive map { _.roundTripTime } getOrElse Duration.Zero
      val messageStats = MessageStats(bytesSent, bytesReceived, messagesSent, messagesReceived)
      sender ! ConnectionStats(address, physicalAddress, messageStats, messagesPending, roundTripTime,
        localPeerStatsHolder.stats, remotePeerStatsHolder.stats)

    // Without a sender, only the local recipient's counters grow.
    case MessageReceivedStats(senderOption, recipient, bytes) =>
      senderOption foreach { updateReceivedStats(_, remotePeerStatsHolder, bytes, 1) }
      updateReceivedStats(recipient, localPeerStatsHolder, bytes, 1)
  }

  def initializing: Receive = ({
    case s: Send =>
      enqueueInBuffer(s)

    // The failed connect future arrives here through pipeTo; the parent is told first, then the
    // throw fails this actor.
    case Status.Failure(e) => {
      val cause = new EndpointConnectionException(s"Connection failed with [$remoteAddress]", e)
      context.parent ! ConnectFailure(remoteAddress, cause)
      throw cause
    }

    case EndpointConnected(connection) => {
      context.parent ! ConnectSuccess(remoteAddress, connection.physicalRemoteAddress, connection.sessionKey)
      // The connection must be stored before leaving initializing, because writeSend throws when
      // it is absent.
      connectionOrActive = Some(connection)

      reader = startReadEndpoint(connection)

      becomeWritingOrSendBufferedMessages()
    }

  }: Receive).orElse(defaultReceive)

  def enqueueInBuffer(msg: AnyRef): Unit = buffer.add(msg)

  /**
   * While buffering, new Sends go to the tail so that they stay behind older pending messages.
   */
  val buffering: Receive = ({
    case s: Send =>
      enqueueInBuffer(s)

    // Not enough time to buffer more: give it another try
    case BackoffTimer => sendBufferedMessages()

    case FlushAndStop =>
      // Flushing is postponed after the pending writes
      buffer.add(FlushAndStop)
      // The timeout stops the actor even if the buffer never drains up to the FlushAndStop marker.
      context.system.scheduler.scheduleOnce(settings.FlushWait, self, FlushAndStopTimeout)(context.dispatcher, self)

    case FlushAndStopTimeout => flushAndStop()

  }: Receive).orElse(defaultReceive)

  /**
   * Messages queued while connecting are drained first; writing is entered directly only when none
   * are waiting.
   */
  def becomeWritingOrSendBufferedMessages(): Unit = {
    if (buffer.isEmpty) context.become(writing)
    else {
      context.become(buffering)
      sendBufferedMessages()
    }
  }

  /**
   * writeCount counts writes since the last refused write or drain, and is not reset between
   * successful passes.
   */
  var writeCount = 0
  var maxWriteCount = MaxWriteCount
  var adaptiveBackoffNanos = 1000000L
  var fullBackoff = false

  /**
   * Tunes the park time after a refused write. With writeCount 3 (≤5) it sets full backoff and
   * grows 1,000,000 to 1,200,000 ns. With max 50, writeCount 40 (≥30) shrinks it by 0.9; 8 (≤10)
   * grows it by 1.1; 10 to 30 leaves it unchanged.
   */
  def adjustAdaptiveBackup(): Unit = {
    maxWriteCount = math.max(writeCount, maxWriteCount)
    if (writeCount <= SendBufferBatchSize) {
      fullBackoff = true
      adaptiveBackoffNanos = math.min((adaptiveBackoffNanos * 1.2).toLong, MaxAdaptiveBackoffNanos)
    } else if (writeCount >= maxWriteCount * 0.6) {
      adaptiveBackoffNanos = math.max((adaptiveBackoffNanos * 0.9).toLong, MinAdaptiveBackoffNanos)
    } else if (writeCount <= maxWriteCount * 0.2) {
      adaptiveBackoffNanos = math.min((adaptiveBackoffNanos * 1.1).toLong, MaxAdaptiveBackoffNanos)
    }
    writeCount = 0
  }

  def sendBufferedMessages(): Unit = {
    // Size before this pass, used only for the warning.
    val size = buffer.size

    // Returns true when the batch ends or the buffer empties. It returns false when a write is
    // refused, and that message stays at the head because it was only peeked.
    @annotation.tailrec def writeLoop(count: Int): Boolean =
      if (count <= 0 || buffer.isEmpty) true
      else if (!delegate(buffer.peek())) false
      else {
        buffer.removeFirst()
        writeCount += 1
        writeLoop(count - 1)
      }

    def delegate(msg: AnyRef): Boolean = msg match {
      case s: Send      => writeSend(s)
      // Reaching the marker means every earlier message was written; false keeps the marker in the
      // buffer and ends the loop.
      case FlushAndStop => flushAndStop(); false
    }

    val ok = writeLoop(SendBufferBatchSize)

    // Fully drained: the counters are reset and direct writes resume.
    if (buffer.isEmpty) {
      writeCount = 0
      maxWriteCount = MaxWriteCount
      context.become(writing)
    } else {
      if (ok) {
        // The batch limit was hit without a refusal, so the timer goes through the mailbox with no
        // delay, letting other messages interleave.
        self ! BackoffTimer
      } else {
        if (size > settings.LogBufferSizeExceeding) {
          val now = System.nanoTime()
          if (now - largeBufferLogTimestamp >= LogBufferSizeInterval) {
            log.warning(
              "[{}] buffered messages in EndpointWriter for [{}]. " +
              "You should probably implement flow control to avoid flooding the remote connection.",
              size, remoteAddress)
            largeBufferLogTimestamp = now
          }
        }
        // The order matters: adjustAdaptiveBackup may set fullBackoff, which scheduleBackoffTimer
        // then reads.
        adjustAdaptiveBackup()
        scheduleBackoffTimer()
      }
    }
  }

  def scheduleBackoffTimer(): Unit = {
    // Full backoff uses the configured BackoffPeriod once and clears the flag, so the next backoff
    // is adaptive again.
    if (fullBackoff) {
      fullBackoff = false
      context.system.scheduler.scheduleOnce(settings.BackoffPeriod, self, BackoffTimer)(context.dispatcher, self)
    } else {
      val s = self
      val backoffDeadlineNanoTime = System.nanoTime + adaptiveBackoffNanos

      // Parks the backoff dispatcher thread until the deadline has passed
      def backoff(): Unit = {
        var backoffNanos = backoffDeadlineNanoTime - System.nanoTime

        // parkNanos may return before the deadline, so the remaining time is computed again and
        // parking repeats.
        while (backoffNanos > 0) {
          LockSupport.parkNanos(backoffNanos)
          backoffNanos = backoffDeadlineNanoTime - System.nanoTime
        }
      }

      Future {
        backoff()
        s.tell(BackoffTimer, ActorRef.noSender)
      }(backoffDispatcher)
    }
  }

  /**
   * Once a write is refused, later Sends are buffered until the backlog drains, keeping FIFO
   * order.
   */
  val writing: Receive = ({
    case s: Send =>
      // buffer is consumed in FIFO order
      if (!writeSend(s)) {
        enqueueInBuffer(s)
        scheduleBackoffTimer()
        context.become(buffering)
      }

    case FlushAndStop => flushAndStop()

  }: Receive).orElse(defaultReceive)

  /**
   * Returns false only when the connection refuses the write, so the caller buffers and retries.
   * Returns true when the message was written or dropped after a serialization problem. Other
   * errors are rethrown as EndpointException.
   */
  def writeSend(s: Send): Boolean = {
    try {
      connectionOrActive match {
        case None =>
          throw new EndpointException("Internal error: Endpoint is in state Writing, but no connection is present.")
        case Some(connection) => s match {
          case SendData(msg, senderOption, recipient) =>
            // A def, so the string is built only when send logging is enabled.
            def msgLog = s"RemoteMessage: [$msg] to [$recipient]<+[${recipient.path}] from [${senderOption.getOrElse(extendedSystem.deadLetters)}]"

            if (provider.remoteSettings.LogSend) log.debug("sending message {}", msgLog)

            Try(AkkaAccess.serializeMessage(msg, connection.localAddress, extendedSystem)) match {
              case Success(serializedMessage) =>

                // The check only logs on failure; the message is still sent.
                if (settings.VerifySerializedMessages) verify(msg, serializedMessage)

                val pdu = Protocol.constructMessage(recipient.localAddressToUse, recipient, senderOption, serializedMessage)

                val success = connection.write(pdu)
                if (success) {
                  // Stats count the serialized payload length, not the size of the whole PDU.
                  senderOption foreach { updateSentStats(_, localPeerStatsHolder, serializedMessage.data.length, 1) }
                  updateSentStats(recipient, remotePeerStatsHolder, serializedMessage.data.length, 1)
                }
                success

              case Failure(t) =>
                // Serialization failures drop the message; returning true keeps it from being
                // retried.
                Utils.handleSerializationFailure(t, log, Some(msg))
                // Serializer issue, just ack the send and proceed
                true
            }

          case SendPing =>
            if (provider.remoteSettings.LogSend) log.debug("sending ping")
            connection.sendPing()
            true

          case SendRemoteWatch(watchee) =>
            if (provider.remoteSettings.LogSend) log.debug(s"sending remote watch [$watchee]")
            // Control messages return the connection's own acceptance, so a refusal buffers them
            // like data.
            connection.writeControlMessage(Protocol.constructRemoteWatchMessage(watchee))

          case SendRemoteTerminated(actorRef) =>
            if (provider.remoteSettings.LogSend) log.debug(s"sending remote terminated [$actorRef]")
            connection.writeControlMessage(Protocol.constructRemoteTerminatedMessage(localAddress, actorRef))
        }
      }
    } catch {
      case e: NotSerializableException =>
        // Serializer issue, just ack the send and proceed
        log.error(e, "Transient connection error (connection remains live)")
        true
      // Endpoint errors propagate unchanged, while other non-fatal errors are wrapped. Either way
      // the throw fails the actor.
      case e: EndpointException => throw e
      case NonFatal(e)          => throw new EndpointException("Failed to write message to the transport", e)
    }
  }

  private def verify(originalMessage: Any, serializedMessage: SerializedMessage): Unit = {
    // Round-trips the bytes through deserialization to catch serializers that cannot read back
    // their own output.
    Try(MessageSerializer.deserialize(extendedSystem, serializedMessage)) match {
      case Failure(t) =>
        log.error(t, "Serialization verification failure (serialized message cannot be deserialized); object graph will follow")
        log.error("Unserializable message:\n\n" + Utils.toObjectGraph(originalMessage))
      case _ =>
    }
  }

  /**
   * A missing path starts from zero. For example, bytesSent 100 plus a 20-byte message gives 120,
   * and messagesSent grows by one.
   */
  def updateSentStats(peer: ActorRef, holder: MessageStatsHolder, bytes: Int, messages: Int) {
    val pathString = peer.path.toStringWithoutAddress
    val oldStats = holder.stats get pathString getOrElse MessageStats(0, 0, 0, 0)
    val newStats = oldStats.copy(
      bytesSent = oldStats.bytesSent + bytes,
      messagesSent = oldStats.messagesSent + messages
    )
    holder.stats = holder.stats + (pathString -> newStats)
  }

  /**
   * Mirrors updateSentStats but adds to the received counters.
   */
  def updateReceivedStats(peer: ActorRef, holder: MessageStatsHolder, bytes: Int, messages: Int) {
    val pathString = peer.path.toStringWithoutAddress
    val oldStats = holder.stats get pathString getOrElse MessageStats(0, 0, 0, 0)
    val newStats = oldStats.copy(
      bytesReceived = oldStats.bytesReceived + bytes,
      messagesReceived = oldStats.messagesReceived + messages
    )
    holder.stats = holder.stats + (pathString -> newStats)
  }

  override def unhandled(message: Any): Unit = {
    message match {
      // When reader is None, orNull yields null, so no Terminated matches. When the current reader
      // dies, the writer fails with a disconnect.
      case Terminated(r) if r == reader.orNull => throw new EndpointDisconnectedException("Disconnected")
      // FlushAndStop while initializing has nothing to flush, so the actor stops at once.
      case FlushAndStop       => context.stop(self)
      case FlushAndStopTimeout =>
      // Late timers that arrive after leaving buffering are ignored.
      case BackoffTimer       =>
      case m                  => super.unhandled(m)
    }
  }

  private def flushAndStop(): Unit = context.stop(self)

  /**
   * Starts and watches an EndpointReader for the given connection and registers it as the connection's listener.
   */
  private def startReadEndpoint(connection: DrawbridgeConnection): Some[ActorRef] = {
    // The encoded remote address plus a counter keeps a new reader's name from clashing with one
    // that is still stopping.
    val newReader: ActorRef = context.watch(context.actorOf(
      DARP(context.system).configureDispatcher(EndpointReader.props(
        localAddress,
        connection.remoteAddress,
        transport,
        settings,
        codec,
        self,
        msgDispatcher)).withDeploy(Deploy.local),
      "endpointReader-" + AddressUrlEncoder(remoteAddress) + "-" + readerId.next()))

    // Completing the promise routes connection events to the reader. A promise can complete only
    // once, so a second call for the same connection throws.
    connection.listenerPromise success new ActorConnectionListener(newReader)

    Some(newReader)
  }
}

/**
 * INTERNAL API
 */
private[drawbridge] object EndpointReader {
  /**
   * The writer and message dispatcher are passed in, so receive statistics and delivery go back
   * through the writer's instances.
   */
  def props(
    localAddress: Address,
    remoteAddress: Address,
    transport: DrawbridgeProtocolTransport,
    settings: DrawbridgeSettings,
    codec: PduCodec,
    writer: ActorRef,
    msgDispatch: InboundMessageDispatcher): Props =
    Props(new EndpointReader(localAddress, remoteAddress, transport, settings, codec, writer, msgDispatch))
}

/**
 * INTERNAL API
 */
private[drawbridge] class EndpointReader(
  localAddress: Address,
  remoteAddress: Address,
  transport: DrawbridgeProtocolTransport,
  settings: DrawbridgeSettings,
  codec: PduCodec,
  writer: ActorRef,
  msgDispatch: InboundMessageDispatcher) extends Actor with ActorLogging {

  import ConnectionEvent._

  implicit val system = context.system
  val provider: DrawbridgeActorRefProvider = DARP(system).provider

  override def receive: Receive = {
    case Disconnected(reason) => handleDisconnected(reason)
    case InboundPayload(p) =>
      // Decoding is done against the local address, and the recipient address is passed on to the
      // dispatcher.
      val (recipient, recipientAddress, msg, senderOption) = Protocol.decodeMessage(p, provider, localAddress)
      msgDispatch.dispatch(recipient, recipientAddress, msg, senderOption)
      // Report receive statistics to the writer
      writer ! MessageReceivedStats(senderOption, recipient, p.length)
  }

  /**
   * The reason is not used; stopping is enough, because the watching writer turns the Terminated
   * into an EndpointDisconnectedException.
   */
  private def handleDisconnected(reason: DisconnectReason): Unit = context.stop(self)
}
