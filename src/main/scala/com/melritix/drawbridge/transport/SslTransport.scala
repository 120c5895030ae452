package com.melritix.drawbridge.transport

import java.nio.ByteBuffer
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger, AtomicReference}
import javax.net.ssl.SSLEngineResult.HandshakeStatus._
import javax.net.ssl._

import akka.util.ByteString
import com.melritix.commons.concurrent.SerializingExecutor
import com.melritix.drawbridge.Utils._
import com.melritix.drawbridge.transport.ConnectionEvent._
import com.melritix.drawbridge.transport.ConnectionRole._

import scala.annotation.tailrec
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

object SslTransport {
  private val nextSslConnectionId = new AtomicInteger()

  /**
   * NeedsData and Done are the same value, false; processSsl reschedules itself only on true, so
   * the two names only tell the reader why a step stopped.
   */
  private type ProcessingResult = Boolean
  private val ProcessingShouldContinue: ProcessingResult = true
  private val ProcessingNeedsData: ProcessingResult = false
  private val ProcessingDone: ProcessingResult = false

  private val DefaultOutputBufferSize: Int = 4 * 1024
  private val DefaultMinInputBufferSize: Int = 4 * 1024
  private val DefaultMaxPendingOutputBytes: Int = 32 * 1024

  // class name of this object without the trailing '$'
  private val BaseLoggerName: String = getClass.getName.takeWhile(_ != '$')

  def apply(transport: Transport,
            context: SSLContext,
            twoWayAuthentication: Boolean = true,
            outputBufferSize: Int = DefaultOutputBufferSize,
            minInputBufferSize: Int = DefaultMinInputBufferSize,
            maxPendingOutputBytes: Int = DefaultMaxPendingOutputBytes,
            disabledProtocols: Seq[String] = Nil,
            disabledCipherSuites: Seq[String] = Nil)
  : Transport = {
    new TransportWrapper(
      transport,
      makeSslConnection(
        context,
        twoWayAuthentication,
        outputBufferSize,
        minInputBufferSize,
        maxPendingOutputBytes,
        disabledProtocols,
        disabledCipherSuites
      ) _
    )
  }

  def apply(transport: Transport, context: SSLContext, settings: SslSettings): Transport =
    apply(
      transport, context, settings.twoWayAuthentication, settings.outputBufferSize,
      settings.inputBufferSize, settings.maxPendingOutputBytes, settings.disabledProtocols, settings.disabledCipherSuites)

  private def makeSslConnection(context: SSLContext,
                                twoWayAuthentication: Boolean,
                                outputBufferSize: Int,
                                minInputBufferSize: Int,
                                maxPendingOutputBytes: Int,
                                disabledProtocols: Seq[String] = Nil,
                                disabledCipherSuites: Seq[String] = Nil)
                               (connection: Connection): Connection = {

    new ConnectionWrapper(connection) { sslConnection =>

      // Invalid sizes throw IllegalArgumentException while the connection is being built.
      require(outputBufferSize > 0,
        s"outputBufferSize must be greater than zero; was $outputBufferSize")
      require(minInputBufferSize > 0,
        s"minInputBufferSize must be greater than zero; was $minInputBufferSize")
      require(maxPendingOutputBytes > 0,
        s"maxPendingOutputBytes must be greater than zero; was $maxPendingOutputBytes")

      private val connectionId = SslTransport.nextSslConnectionId.incrementAndGet()
      private val logPrefix = s"SslConnection-$role-$connectionId $localAddress <-> $remoteAddress"
      logger.info(s"$logPrefix - new connection")

      private val sslExecutor: ExecutionContext =
        makeExecutionContext(new SerializingExecutor(s"SslTransport-processor-$connectionId"), logger)

      private def onSslExecutor(task: => Unit) {
        Future(task)(sslExecutor)
      }

      private def dispatchConnectionEvent(event: ConnectionEvent) {
        // Notifications wait for the listener and run on sslExecutor, so events reach it in order
        // and never overlap with ssl processing.
        serializingListenerFuture.onSuccess { case listener =>
          listener.notify(event)
        }(sslExecutor)
      }

      // queues the payload for encryption; returns false if closed, busy transmitting, or too much output is pending
      override def write(payload: ByteString): Boolean = if (!closed) {
        // An empty payload schedules nothing.
        if (payload.size > 0) {
          // While a transmit is in flight, writes are refused rather than queued; the caller must
          // retry later.
          if (!transmitting.get() && StreamUtils.write(appOutStream, payload, maxPendingOutputBytes)) {
            onSslExecutor(processSsl())
            true
          } else false
        } else true // payload is empty, so we successfully wrote none of it
      } else false

      override def closedFuture: Future[Unit] = closedPromise.future

      // closes the connection, returns a future that is completed when the connection is closed
      override def close(): Future[Unit] = {
        closeOutgoingStream()
        closedFuture
      }

      /////////////////////////////////////////////////////////////////////////////////////////////////////////
      // the rest is implementation
      /////////////////////////////////////////////////////////////////////////////////////////////////////////

      // listens and handles events from the underlying connection
      override def createListener: Option[ConnectionListener] = Some(new ConnectionListener {
        def notify(event: ConnectionEvent) {
          event match {
            case InboundPayload(payload) => handleIncoming(payload)
            case Disconnected(reason) => handleDisconnected()
          }
        }
      })

      // handles payloads coming *in* from the underlying connection
      private def handleIncoming(payload: ByteString) {
        if (payload.size > 0) {
          if (StreamUtils.write(netInStream, payload)) {
            logger.debug(s"$logPrefix - network -> netInStream ${
              payload.size
            } bytes")
            onSslExecutor(processSsl())
          } else {
            logger.error(s"$logPrefix - network -> netInStream failed to enqueue ${
              payload.size
            } bytes!")
          }
        }
      }

      // handles disconnection of the underlying connection
      private def handleDisconnected() {
        // mark the underlying as closed (only execute once)
        if (underlyingClosed.compareAndSet(false, true)) {
          logger.info(s"$logPrefix - underlying connection closed")
          closeIncomingStream()
          onSslExecutor {
            // Set on sslExecutor because outboundDone is a plain var owned by that executor.
            outboundDone = true // don't try to write anymore -- the connection is gone
            processSsl() // finish processing
          }
        }
      }

      // coerce the netInStream into closed (no more writes)
      private def closeIncomingStream() {
        // close returns true only on the first call, so the loop is rescheduled once per stream.
        if (StreamUtils.close(netInStream)) onSslExecutor(processSsl())
      }

      // coerce the appOutStream into closed (no more writes)
      private def closeOutgoingStream() {
        if (StreamUtils.close(appOutStream)) onSslExecutor(processSsl())
      }

      // shimming close behavior to ignore spurious warning from engine.closeInbound()
      private def closeInbound() {
        try {
          engine.closeInbound()
        } catch {
          // An SSLException here means the peer's close_notify never arrived; it is logged and
          // swallowed so shutdown can continue.
          case ssle: SSLException => logger.warn(s"$logPrefix - inbound closed before receiving peer's close_notify")
        }
      }

      // Every call runs on sslExecutor, which is what keeps the plain vars here single-threaded.
      // Incoming and outgoing are joined with a non-short-circuit `|` so both pipelines run on
      // every pass even when the first asks to continue.
      private def processSsl() {
        if (!processDisconnect()) {
          if (processSslTask()) {
            // there was previously an SSLEngine task to be processed, reschedule processSsl to be run again
            onSslExecutor(processSsl())
          } else {
            // process the incoming and outgoing SSL pipelines
            if (processIncoming() | processOutgoing()) {
              // mutable state was mutated and we need to keep processing
              onSslExecutor(processSsl())
            }
          }
        }
      }

      // handles cleanup of SSL and the underlying connection after both sides of the stream are done
      private def processDisconnect(): Boolean = {
        // Waiting for transmitting to clear lets queued bytes, such as a close_notify, reach the
        // underlying connection before it is closed.
        @inline def shouldDisconnect = inboundDone && outboundDone && !transmitting.get

        @inline def disconnect() = {
          logger.info(s"$logPrefix - end of ssl session")
          // Set first, so any pass that runs afterwards sees the connection as finished.
          disconnected = true
          underlying.close()
          val disconnectReason = DisconnectReason.ConnectionClosed
          dispatchConnectionEvent(Disconnected(disconnectReason))
          closedPromise.success(())
          // drop any bytes still pending on the streams
          StreamUtils.clear(appOutStream)
          StreamUtils.clear(netInStream)
          true
        }

        // Once disconnected is set, every later processSsl pass does nothing, so disconnect runs
        // at most once.
        disconnected || (shouldDisconnect && disconnect())
      }

      // runs pending SSLEngine tasks, returns ProcessingShouldContinue iff there were tasks to run
      private def processSslTask(): ProcessingResult = {
        if (engine.getHandshakeStatus == NEED_TASK) {
          // Tasks are drained until getDelegatedTask returns null.
          val tasks = scala.collection.immutable.Stream.continually(engine.getDelegatedTask).takeWhile(_ != null).toSeq
          logger.debug(s"$logPrefix - performing ${
            tasks.size
          } ssl task(s)")
          for (task <- tasks) {
            try {
              task.run()
            } catch {
              case NonFatal(t) =>
                logger.error(s"$logPrefix - failure processing ssl task", t)
                // A failed task ends both directions, which lets processDisconnect tear the
                // connection down.
                inboundDone = true
                outboundDone = true
            }
          }
          // Always continue after tasks, so the handshake status is read again on the next pass.
          ProcessingShouldContinue
        } else {
          ProcessingDone
        }
      }

      private var loggedHandshakeCompleted = false
      private def isHandshaking(status: SSLEngineResult.HandshakeStatus): Boolean = {
        val handshaking = status match {
          // Only FINISHED and NOT_HANDSHAKING count as done; every other status counts as
          // handshaking.
          case FINISHED => false
          case NOT_HANDSHAKING => false
          case needsWorkStatus => true
        }
        // Logged once, the first time the handshake is seen complete.
        if (!handshaking && !loggedHandshakeCompleted) {
          loggedHandshakeCompleted = true
          logger.info(s"$logPrefix - handshake completed")
        }
        handshaking
      }

      // wrap pending bytes in appOutStream and transmit the result
      private def processOutgoing(): ProcessingResult = {
        if (outboundDone) {
          return ProcessingDone
        }

        val handshakeStatus = engine.getHandshakeStatus
        // nothing to do while handshaking unless the engine needs to wrap
        val handshaking = isHandshaking(handshakeStatus)
        // While handshaking, only a NEED_WRAP request leads to a wrap.
        if (handshaking && (handshakeStatus != NEED_WRAP)) {
          return ProcessingDone
        }

        // copy pending appOutStream bytes to appOutBuffer
        val remaining = appOutBuffer.remaining()
        if (remaining > 0) {
          val outBytes = StreamUtils.read(appOutStream, remaining)
          appOutBuffer.put(outBytes.data.toByteBuffer)
        }

        // disable flow if done with handshaking and there are no bytes to wrap
        if (!handshaking && appOutBuffer.position() == 0) {
          // After closeOutbound the engine asks to wrap its close_notify. The next pass wraps it,
          // and the CLOSED result sets outboundDone.
          if (appOutStream.get().atEnd) {
            // appOutStream has been closed -- tell the engine
            engine.closeOutbound()
            return ProcessingShouldContinue
          } else {
            return ProcessingNeedsData
          }
        }

        // wrap the bytes in the appOutBuffer into the netOutBuffer
        appOutBuffer.flip()

        // debug logging to capture state before wrap
        logger.debug(
          if (engine.getHandshakeStatus == NEED_WRAP) s"$logPrefix - wrap due to handshake"
          else s"$logPrefix - wrap due to pending out bytes: ${
            appOutBuffer.remaining()
          }/${
            appOutBuffer.capacity()
          }")
        // The before-counts are taken only when debug is on. Otherwise they are zero and the
        // after-log is not emitted either.
        val (srcRemainingBeforeUnwrap, destRemainingBeforeUnwrap) =
          if (logger.underlying.isDebugEnabled()) (appOutBuffer.remaining(), netOutBuffer.remaining()) else (0, 0)

        // wrap the data, capturing any exception
        val wrapResult = Try(engine.wrap(appOutBuffer, netOutBuffer))

        // debug logging to capture state after wrap
        logger.debug {
          val consumed = srcRemainingBeforeUnwrap - appOutBuffer.remaining()
          val produced = destRemainingBeforeUnwrap - netOutBuffer.remaining()
          s"$logPrefix - wrap $consumed bytes => $produced bytes"
        }
        // compact keeps any bytes the engine did not consume, ahead of the next copy from
        // appOutStream.
        appOutBuffer.compact()

        // transmit pending data in netOutBuffer
        if (netOutBuffer.position() > 0) {
          netOutBuffer.flip()
          // ByteString copies the bytes, so the buffer can be cleared and reused at once.
          val data = ByteString(netOutBuffer)
          netOutBuffer.clear()

          // The bytes are sent before the result is examined, so output produced alongside CLOSED
          // or an error still goes out.
          transmitAsync(data) // asynchronously transmit outgoing data
        }

        // process the wrap result after transmitting netOutData
        wrapResult match {
          case Success(result) =>
            result.getStatus match {
              case SSLEngineResult.Status.OK =>
                logger.debug(s"$logPrefix - wrap OK")
                ProcessingShouldContinue

              case SSLEngineResult.Status.BUFFER_UNDERFLOW =>
                logger.error(s"$logPrefix - wrap BUFFER_UNDERFLOW -- UNEXPECTED FAILURE!")
                // nothing is preventing it from wrapping, so it must be unrelated to flow
                inboundDone = true
                outboundDone = true
                ProcessingShouldContinue

              case SSLEngineResult.Status.BUFFER_OVERFLOW =>
                logger.debug(s"$logPrefix - wrap BUFFER_OVERFLOW --> increasing buffer size")
                // the output buffer was already cleaned -- if there is overflow now, then we need a larger buffer
                netOutBuffer = enlargeBuffer(netOutBuffer, proposedCapacity = engine.getSession.getPacketBufferSize)
                ProcessingShouldContinue

              case SSLEngineResult.Status.CLOSED =>
                // outbound stream is completely closed, don't try to write anymore
                logger.debug(s"$logPrefix - wrap CLOSED")
                outboundDone = true
                ProcessingShouldContinue
            }

          case Failure(e) =>
            logger.error(s"$logPrefix - wrap failure (${
              e.getMessage
            })")
            ProcessingShouldContinue
        }
      }

      // unwrap the bytes in netInStream and dispatch any resulting app data
      // returns true if processing should proceed, false if processing is complete
      private def processIncoming(): ProcessingResult = {
        if (inboundDone) {
          return ProcessingDone
        }

        // copy pending bytes from netInStream to netInBuffer
        val remaining = netInBuffer.remaining()
        if (remaining > 0) {
          val inBytes = StreamUtils.read(netInStream, remaining)
          if (inBytes.size > 0) {
            logger.debug(s"$logPrefix - netInStream -> netInBuffer ${
              inBytes.size
            } bytes")
            netInBuffer.put(inBytes.data.toByteBuffer)
            waitingForInData = false
          }
        }

        // wait for more data if the netInStream produced no data last time
        if (waitingForInData) {
          netInStream.get() match {
            case stream if !stream.closed =>
              return ProcessingNeedsData

            // Closed with nothing new to read: the stream has ended, and any partial record left
            // is dropped.
            case partialOrEmptyButClosed =>
              logger.debug(s"$logPrefix - no more inbound data; closing inbound stream${
                if (!partialOrEmptyButClosed.atEnd) " (discarding partial ssl message)" else ""
              }")
              closeInbound()
              inboundDone = true
              return ProcessingShouldContinue
          }
        }

        val handshakeStatus = engine.getHandshakeStatus

        // disable flow if handshaking but the engine doesn't need to unwrap
        val handshaking = isHandshaking(handshakeStatus)
        if (handshaking && (handshakeStatus != NEED_UNWRAP)) {
          // While the engine wants something other than unwrap, closed input means it will never
          // get its data, so the inbound side is ended.
          return if (netInStream.get.closed) {
            closeInbound()
            inboundDone = true
            ProcessingShouldContinue
          } else {
            ProcessingDone
          }
        }

        // disable flow if not handshaking and netInBuffer is empty
        if (!handshaking && netInBuffer.position() == 0) {
          return if (netInStream.get.closed) {
            closeInbound()
            inboundDone = true
            ProcessingShouldContinue
          } else {
            ProcessingNeedsData
          }
        }

        // unwrap the bytes in netInBuffer into the appInBuffer
        netInBuffer.flip()

        // debug logging to capture state before unwrap
        logger.debug(
          if (handshakeStatus == NEED_UNWRAP) s"$logPrefix - unwrap due to handshake (pending bytes: ${netInBuffer.remaining()}/${netInBuffer.capacity()})"
          else s"$logPrefix - unwrap due to pending in bytes: ${netInBuffer.remaining()}/${netInBuffer.capacity()}")
        val (srcRemainingBeforeUnwrap, destRemainingBeforeUnwrap) =
          if (logger.underlying.isDebugEnabled()) (netInBuffer.remaining(), appInBuffer.remaining()) else (0, 0)

        val unwrapResult = Try(engine.unwrap(netInBuffer, appInBuffer)) // capture any exception

        // debug logging to capture state after unwrap
        logger.debug {
          val consumed = srcRemainingBeforeUnwrap - netInBuffer.remaining()
          val produced = destRemainingBeforeUnwrap - appInBuffer.remaining()
          s"$logPrefix - unwrap $consumed bytes => $produced bytes"
        }
        netInBuffer.compact()

        // send data in appInBuffer, if any, to be dispatched
        if (appInBuffer.position() > 0) {
          appInBuffer.flip()
          val payload = InboundPayload(ByteString(appInBuffer))
          appInBuffer.clear()

          dispatchConnectionEvent(payload) // dispatch resulting data *before* handling the result of the unwrap operation
        }

        // process the unwrap result
        unwrapResult match {
          case Success(result) =>
            result.getStatus match {
              case SSLEngineResult.Status.OK =>
                logger.debug(s"$logPrefix - unwrap OK")
                ProcessingShouldContinue

              case SSLEngineResult.Status.BUFFER_UNDERFLOW =>
                // A full buffer that still underflows cannot hold one whole record, so waiting for
                // more data would never help.
                if (netInBuffer.position() == netInBuffer.capacity()) {
                  // the netInBuffer is completely full but is still underflowing, so we need to grow it
                  netInBuffer = enlargeBuffer(netInBuffer, proposedCapacity = engine.getSession.getPacketBufferSize)
                  logger.debug(s"$logPrefix - unwrap BUFFER_UNDERFLOW --> increased buffer size to ${
                    netInBuffer.capacity()
                  }")
                  ProcessingShouldContinue
                } else {
                  // the netInBuffer still has room, so wait until it can be packed with more data before trying again
                  netInStream.get() match {
                    case stream if stream.atEnd =>
                      // there is no more data coming in the netInStream
                      logger.debug(s"$logPrefix - unwrap BUFFER_UNDERFLOW --> discarding incomplete message due to end-of-stream")
                      // Bytes of a record that can never be completed are dropped before the
                      // engine is closed.
                      netInBuffer.clear()
                      closeInbound()
                      inboundDone = true
                      ProcessingShouldContinue

                    case _ =>
                      logger.debug(s"$logPrefix - unwrap BUFFER_UNDERFLOW --> waiting for data")
                      // Set here and cleared only when new network bytes reach netInBuffer, so
                      // passes in between do not retry the same partial record.
                      waitingForInData = true
                      ProcessingNeedsData
                  }
                }

              case SSLEngineResult.Status.BUFFER_OVERFLOW =>
                logger.debug(s"$logPrefix - unwrap BUFFER_OVERFLOW --> increasing buffer size")
                // handle BUFFER_OVERFLOW by increasing the size of the input buffer until it succeeds
                // the appInBuffer is always cleaned out, so if BUFFER_OVERFLOW occurs at this point it is because it's too small
                appInBuffer = enlargeBuffer(appInBuffer, proposedCapacity = engine.getSession.getApplicationBufferSize)
                ProcessingShouldContinue

              case SSLEngineResult.Status.CLOSED =>
                // inbound stream is completely closed, inform the engine
                logger.debug(s"$logPrefix - unwrap CLOSED")
                closeInbound()
                inboundDone = true
                ProcessingShouldContinue
            }

          case Failure(e) =>
            logger.error(s"$logPrefix - unwrap failure (${
              e.getMessage
            })")
            inboundDone = true
            ProcessingShouldContinue
        }
      }

      // instantiate a new connection-level SSL engine
      private val engine: SSLEngine = {
        // The buffers below read sizes from engine.getSession, so this val must stay declared
        // above them. Moved below, it would still be null when they are built.
        val engine = context.createSSLEngine()
        val client = sslConnection.underlying.role == Client
        engine.setUseClientMode(client)
        // The engine defaults for its mode stay enabled, except the listed protocols and suites.
        engine.setEnabledProtocols(engine.getEnabledProtocols.filterNot(disabledProtocols.contains))
        engine.setEnabledCipherSuites(engine.getEnabledCipherSuites.filterNot(disabledCipherSuites.contains))
        // Client certificates are demanded only on the server side, and only when
        // twoWayAuthentication is set.
        if (twoWayAuthentication && !client) engine.setNeedClientAuth(true)
        logger.debug(s"$logPrefix - begin initial handshake")
        engine.beginHandshake()
        engine
      }

      //// buffers and streams for handling data in/out ////

      // holds data pending encryption and transmission (app -> ssl -> network)
      private val appOutStream: AtomicReference[Stream] = new AtomicReference(Stream(ByteString.empty))
      private val appOutBuffer: ByteBuffer = ByteBuffer.allocate(outputBufferSize)

      // holds the data that has been successfully encrypted so far (app -> ssl -> network)
      private var netOutBuffer: ByteBuffer = ByteBuffer.allocate(engine.getSession.getPacketBufferSize)

      // holds encrypted data from the wire that has not yet been decrypted (network -> ssl -> app)
      private val netInStream: AtomicReference[Stream] = new AtomicReference(Stream(ByteString.empty))
      // netInBuffer starts at the session packet size and grows if a record does not fit.
      private var netInBuffer: ByteBuffer = ByteBuffer.allocate(engine.getSession.getPacketBufferSize)

      // holds all successfully decrypted data that has not yet been sent to the application (network -> ssl -> app)
      private var appInBuffer: ByteBuffer = ByteBuffer.allocate(engine.getSession.getApplicationBufferSize max minInputBufferSize)

      private var outboundDone = false
      private var inboundDone = false
      private var waitingForInData = false

      //// transmitting state variables ////
      private val transmitting = new AtomicBoolean()
      private var transmitPending = ByteString.empty
      private val underlyingClosed = new AtomicBoolean()
      private var disconnected = false

      // promise that will be completed when this connection is closed
      private val closedPromise = Promise[Unit]()

      // reference to listener for this connection
      private val serializingListenerFuture = listenerPromise.future.toSerializing

      // start processing the initial handshake
      onSslExecutor(processSsl())

      /** Writes data to the underlying connection, retrying with delay until success */
      private def transmitWithRetry(data: ByteString, retryDelay: FiniteDuration = 10.millis): Future[Unit] =
        if (!underlyingClosed.get() && !underlying.write(data))
          // The delay doubles on each failed attempt (10, 20, 40 ms ...) up to
          // Transport.MaxWriteRetryDelay. Retrying stops only once the underlying connection is
          // marked closed.
          schedule(retryDelay)(transmitWithRetry(data, (retryDelay * 2) min Transport.MaxWriteRetryDelay)).flatten
        else
          Future.successful(())

      /** Transmits the data over the underlying connection, re-scheduling itself if more data is pending */
      private def doTransmit(): Unit = {
        // transmitPending is a plain var. It is only touched on sslExecutor: by transmitAsync from
        // the ssl loop and by this completion callback.
        val toSend = transmitPending
        transmitPending = ByteString.empty

        implicit val ec = sslExecutor
        transmitWithRetry(toSend).onComplete { _ =>
          if (transmitPending.size > 0) doTransmit() // send any pending messages
          else {
            transmitting.set(false)
            // transmitting is cleared before the loop runs again so that processDisconnect can
            // proceed and write() accepts payloads again.
            processSsl() // finally, re-run ssl loop since state may have changed while transmitting
          }
        }
      }

      /** Enqueues data to be asynchronously written to the underlying connection, preserving write order,
        * and preventing concurrent writes */
      private def transmitAsync(data: ByteString) {
        transmitPending ++= data
        if (transmitting.compareAndSet(false, true)) doTransmit()
      }
    }.init()
  }

  private def enlargeBuffer(buffer: ByteBuffer, proposedCapacity: Int = 0): ByteBuffer = {
    // A proposed capacity is used only if it is larger; otherwise the size doubles. At capacity
    // 16709: proposed 16709 gives 33418, proposed 20000 gives 20000. The buffer must be in write
    // mode; its bytes up to position are copied, and the result is left in write mode after them.
    val capacity = if (proposedCapacity > buffer.capacity()) proposedCapacity else buffer.capacity() * 2
    val newBuffer = ByteBuffer.allocate(capacity)
    if (buffer.position() > 0) {
      buffer.flip()
      newBuffer.put(buffer)
    }
    newBuffer
  }

  // immutable state object representing the state of a stream of bytes either pending being read or written
  final private case class Stream(data: ByteString, closed: Boolean = false) {
    // enqueues bytes to the stream
    def write(data: ByteString): Stream = {
      // StreamUtils.write checks closed before calling this, so the require does not fire from
      // there.
      require(!closed, "stream is closed")
      copy(data = this.data ++ data)
    }

    // dequeues bytes from the stream
    def read(maxBytes: Int): (ByteString, Stream) = {
      // splitAt with maxBytes beyond the size returns all the bytes and leaves an empty remainder.
      val (requested, remaining) = data.splitAt(maxBytes)
      (requested, copy(data = remaining))
    }

    // dequeues bytes from the stream and returns it as Stream
    def readAsStream(maxBytes: Int): (Stream, Stream) = {
      val (bytes, stream) = read(maxBytes)
      // The piece handed to the reader is marked closed only when nothing is left behind. A closed
      // stream of 10 bytes read 4 at a time gives open pieces until the last one, so atEnd never
      // shows while bytes remain.
      val closed = stream.closed && stream.empty // only keep the closed flag if the source stream is both closed AND empty
      (Stream(bytes, closed), stream)
    }

    def size: Int = data.size

    def empty: Boolean = size == 0

    def atEnd: Boolean = empty && closed

    def clear: Stream = copy(data = ByteString.empty)

    def close: Stream = copy(closed = true)
  }

  private object Stream {
    val empty = Stream(ByteString.empty)
    val emptyClosed = Stream(ByteString.empty, closed = true)
  }

  private object StreamUtils {
    // dequeues up to maxBytes and returns them as a Stream
    @tailrec
    def read(ref: AtomicReference[Stream], maxBytes: Int): Stream = {
      val stream = ref.get()
      // An empty stream is returned as it is, keeping its closed flag, so the caller can see
      // atEnd.
      if (!stream.empty) {
        val (requested, remaining) = stream.readAsStream(maxBytes)
        // compareAndSet compares references, not case-class equality, so any concurrent
        // replacement of the Stream forces a retry, even one with equal contents.
        if (!ref.compareAndSet(stream, remaining)) {
          // lost race condition, retry read
          read(ref, maxBytes)
        } else requested
      } else stream // empty stream, nothing to read
    }

    // returns true if successful
    @tailrec
    def write(ref: AtomicReference[Stream], data: ByteString, maxBytes: Int = Int.MaxValue): Boolean = {
      val stream = ref.get()
      // An empty stream takes any payload, whatever its size, so one large write is never refused
      // forever. With a limit of 32768: 40000 bytes into an empty stream are accepted, while 4000
      // bytes on top of 30000 pending are refused.
      if (!stream.closed && (stream.empty || stream.size + data.size <= maxBytes)) {
        if (!ref.compareAndSet(stream, stream.write(data))) {
          // lost race condition, retry write
          write(ref, data, maxBytes)
        } else true
      } else false // closed or buffer overflow
    }

    // removes any pending bytes
    @tailrec
    def clear(ref: AtomicReference[Stream]) {
      val stream: Stream = ref.get()
      if (!stream.empty && !ref.compareAndSet(stream, stream.clear)) {
        // lost race condition, retry clear
        clear(ref)
      }
    }

    // returns true if this call closed the stream (false if already closed)
    @tailrec
    def close(ref: AtomicReference[Stream]): Boolean = {
      val stream = ref.get()
      if (!stream.closed) {
        if (!ref.compareAndSet(stream, stream.close)) {
          // lost race condition, retry close
          close(ref)
        } else true
      } else false // already closed
    }
  }

}
