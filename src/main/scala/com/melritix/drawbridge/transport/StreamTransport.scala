/*
 * Wraps a Transport so that each connection turns outbound payloads into a framed, checksummed and
 * optionally compressed byte stream, and parses the same format on the inbound side. On the
 * outbound side, write hands each payload to a per-connection writer actor. The actor encodes a
 * length-prefixed frame, queues it, and retries underlying writes with growing delays. A shared
 * flag makes write refuse payloads while too much data is queued. On the inbound side, the wrapped
 * listener collects bytes and steps through header, version, checksum, then repeated length, data
 * and checksum, delivering a payload only after the checksum that follows it verifies.
 */
package com.melritix.drawbridge.transport

import java.util.ArrayDeque
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger}
import java.util.zip.Adler32

import akka.actor.{Actor, ActorLogging, ExtendedActorSystem, NoSerializationVerificationNeeded, Props}
import akka.util.ByteString
import com.melritix.commons.concurrent.SerializingExecutor
import com.melritix.drawbridge.Utils
import com.melritix.drawbridge.codec.{ConditionalCompressionCodec, GzipCodec}
import com.melritix.drawbridge.protocol.{BufferUnderflowException, ByteStringReader, ByteStringWriter}

import scala.concurrent.{ExecutionContextExecutor, Future}
import scala.concurrent.duration._
import scala.util.{Failure, Try}

/**
 * Stream layout: header bytes, VLQ version, checksum, then for each payload a VLQ compressed
 * length, the compressed bytes and a checksum.
 */
object StreamTransport {

  /** Delimited stream marker. */
  private val StreamHeader = ByteString(0xC3.toByte, 0x4C.toByte, 0x93.toByte, 0x2C.toByte)
  /** Stream frame format version. */
  private val StreamVersion = 1
  /** Counter used to name per-connection actors and executors. */
  private val connectionId = new AtomicInteger(0)

  /**
    * Default stream frame compressors.
    */
  private val compressor = ConditionalCompressionCodec(GzipCodec)
  private val disabledCompressor = ConditionalCompressionCodec.neverCompress(GzipCodec)


  /**
   * Every connection of the given transport is wrapped by makeStreamConnection, and
   * enableCompression picks the codec used for that connection's encoder and decoder.
   */
  def apply(transport: Transport, enableCompression: Boolean = true)(implicit system: ExtendedActorSystem): Transport =
    new TransportWrapper(transport, makeStreamConnection(enableCompression))

  /**
   * Curried so that apply can fix enableCompression and pass the rest as the per-connection
   * wrapping function; the wrapper is returned after init().
   */
  private def makeStreamConnection(enableCompression: Boolean)(connection: Connection)(implicit system: ExtendedActorSystem): Connection =
    new ConnectionWrapper(connection) {
      private val compressionCodec = if (enableCompression) compressor else disabledCompressor
      /** Set while the writer actor holds too much unsent data. */
      private val suspended = new AtomicBoolean()

      object StreamConnectionWriterActor {
        def props: Props = Props(new StreamConnectionWriterActor)

        /**
         * Starting retry delay; each failed write doubles it up to Transport.MaxWriteRetryDelay,
         * for example 1, 2, 4, 8 ms.
         */
        val DefaultRetryDelay = 1.millis

        case class WriteTick(retryDelay: FiniteDuration) extends NoSerializationVerificationNeeded
      }

      class StreamConnectionWriterActor extends Actor with ActorLogging {
        private implicit val ec: ExecutionContextExecutor = context.dispatcher
        private val compressor = compressionCodec.makeEncoder
        private val writer = new ByteStringWriter(Some(new Adler32))

        // The actor stops itself once the connection's closedFuture completes, so frames still
        // queued at that point are not written.
        closedFuture.onComplete { _ =>
          context.stop(self)
        }

        /**
         * FIFO of encoded bytes awaiting the underlying write; only the head chunk is offered to
         * underlying.write.
         */
        private var storage = new ArrayDeque[ByteString]()
        private var storedBytes = 0L
        /**
         * At 131072 queued bytes the shared flag makes write() return false; for example, 130000
         * queued plus a 2000-byte frame suspends, and acknowledging a 10000-byte head (122000
         * left) resumes.
         */
        private val maxStoredBytes = 128 * 1024L
        private var suspendedLocal = false
        /**
         * False while a retry tick is pending, so new frames only get buffered and no second retry
         * chain starts alongside the scheduled one.
         */
        private var lastWriteSucceeded = true

        /**
         * The header frame is queued before the actor handles any message, so it always comes
         * before the first payload frame.
         */
        override def preStart(): Unit = writeHeader()

        override def receive: Receive = {
          case data: ByteString =>
            val compressed = compressor.encode(data)
            writer.writeVlqInt(compressed.size)
            writer.writeBytes(compressed)
            writer.writeChecksum()
            // getAndClear takes the finished frame out of the writer so the next frame starts
            // empty.
            buffer(writer.getAndClear())
            writeBuffered()
          case StreamConnectionWriterActor.WriteTick(retryDelay) =>
            tryWrite(retryDelay)
        }

        private def buffer(data: ByteString): Unit = {
          storage.add(data)
          storedBytes += data.size
          if (!suspendedLocal && storedBytes >= maxStoredBytes) {
            suspendedLocal = true
            suspended.set(true)
          }
        }

        private def writeBuffered(): Unit =
          if (lastWriteSucceeded) tryWrite(StreamConnectionWriterActor.DefaultRetryDelay)

        private def tryWrite(retryDelay: FiniteDuration): Unit =
          if (!storage.isEmpty) {
            // A false result leaves the head chunk queued, and a later tick offers it again with
            // twice the delay.
            lastWriteSucceeded = underlying.write(storage.peek())
            if (lastWriteSucceeded) acknowledge()
            else system.scheduler.scheduleOnce(retryDelay, self,
              StreamConnectionWriterActor.WriteTick((retryDelay * 2) min Transport.MaxWriteRetryDelay))
          }

        private def acknowledge(): Unit = {
          val removed = storage.removeFirst()
          storedBytes -= removed.size
          if (suspendedLocal && storedBytes < maxStoredBytes) {
            suspendedLocal = false
            suspended.set(false)
          }
          // Merge the remaining chunks so the next write sends them at once.
          if (storage.size > 1) {
            // Merging leaves storedBytes unchanged; for example, remaining chunks of 20, 30 and 40
            // bytes become one 90-byte chunk.
            var coalesced = storage.poll()
            while (!storage.isEmpty) coalesced = coalesced ++ storage.poll()
            storage.add(coalesced)
          }
          // Because at most one chunk is left after merging, this recursion ends after one more
          // successful write.
          writeBuffered()
        }

        private def writeHeader(): Unit = {
          writer.writeBytes(StreamHeader)
          writer.writeVlqInt(StreamVersion)
          writer.writeChecksum()
          buffer(writer.getAndClear())
          writeBuffered()
        }
      }

      private val streamActor = system.systemActorOf(StreamConnectionWriterActor.props,
        s"StreamConnectionWriterActor-${connectionId.incrementAndGet()}")

      // Returns true once the payload is handed to the actor, not once it is delivered; an empty
      // payload returns true without producing a zero-length frame.
      override def write(payload: ByteString): Boolean =
        if (closed) false
        else if (payload.size <= 0) true
        else if (!suspended.get) {
          streamActor ! payload
          true
        }
        else false

      override protected def wrapListener: Option[ConnectionListener => ConnectionListener] = Some { listener =>
        new ConnectionListener {
          private object ReadingState extends Enumeration {
            val Header, Version, Checksum, MsgLen, MsgData = Value
          }

          private val decompressor = compressionCodec.makeDecoder
          // A serializing executor runs forwarded events one at a time in submission order, so the
          // listener sees payloads and other events in sequence.
          private val ec = Utils.makeExecutionContext(
            new SerializingExecutor(s"Executor-StreamConnection-${connectionId.incrementAndGet()}"), logger)

          private var readingState = ReadingState.Header
          // The reader is rebuilt for every inbound chunk but keeps the same Adler32, so checksums
          // span chunk boundaries.
          private var reader = new ByteStringReader(ByteString.empty, Some(new Adler32))
          private var expectedMsgLen = 0
          private var receivedPayload: Option[ByteString] = None
          private var hasNewData = false

          override def notify(event: ConnectionEvent): Unit = event match {
            case ConnectionEvent.InboundPayload(payload) =>
              // Unread bytes are carried over ahead of the new payload, and passing updateChecksum
              // = false keeps the carried-over bytes from being fed to the checksum as part of
              // that step.
              reader = new ByteStringReader(reader.readAvailable(updateChecksum = false) ++ payload, reader.checksum)
              hasNewData = true
              // Runs read steps until one runs short of bytes (tryRead clears hasNewData) or a
              // failure closes the connection.
              while (hasNewData) {
                Try {
                  readingState match {
                    case ReadingState.Header => readHeader()
                    case ReadingState.Version => readVersion()
                    case ReadingState.Checksum => readChecksum()
                    case ReadingState.MsgLen => readMsgLen()
                    case ReadingState.MsgData => readMsgData()
                  }
                } match {
                  case Failure(e) =>
                    logger.error("drawbridge stream protocol violation", e)
                    close()
                    hasNewData = false
                  case _ =>
                }
              }
            case _ =>
              // Events other than inbound payloads go through the same executor, so they stay
              // ordered relative to the payloads delivered there.
              Future(Utils.logFailure()(listener.notify(event)))(ec)
          }

          private def readHeader(): Unit = tryRead {
            val header = reader.readBytes(StreamHeader.size)
            if (header != StreamHeader) throw new StreamDataException(s"invalid stream header: $header")
            readingState = ReadingState.Version
          }

          private def readVersion(): Unit = tryRead {
            if (reader.readVlqInt() != StreamVersion) throw new StreamDataException("invalid stream version")
            readingState = ReadingState.Checksum
          }

          // A payload is held until the checksum after it verifies; the first checksum follows
          // header and version, when no payload is pending.
          private def readChecksum(): Unit = tryRead {
            if (reader.verifyChecksum) {
              receivedPayload.foreach { payload =>
                Future(Utils.logFailure()(listener.notify(ConnectionEvent.InboundPayload(payload))))(ec)
              }
              receivedPayload = None
              readingState = ReadingState.MsgLen
            } else {
              throw new StreamDataException("invalid checksum")
            }
          }

          private def readMsgLen(): Unit = tryRead {
            expectedMsgLen = reader.readVlqInt()
            readingState = ReadingState.MsgData
          }

          // A decode failure throws through .get and is treated as a protocol violation;
          // expectedMsgLen keeps its value across an underflow, so the length is not read again.
          private def readMsgData(): Unit = tryRead {
            receivedPayload = Some(decompressor.decode(reader.readBytes(expectedMsgLen)).get)
            expectedMsgLen = 0
            readingState = ReadingState.Checksum
          }

          /** Runs a read step; running out of buffered data stops reading until more arrives. */
          private def tryRead(f: => Unit): Unit = Try(f) match {
            // The reading state is left unchanged, so the same step runs again when more bytes
            // arrive.
            case Failure(_: BufferUnderflowException) => hasNewData = false
            case Failure(e) => throw e
            case _ =>
          }
        }
      }
    }.init()

  /**
   * Thrown by the read steps; tryRead rethrows it because it is not a BufferUnderflowException,
   * and notify then closes the connection.
   */
  private class StreamDataException(message: String = null, cause: Throwable = null) extends Exception(message, cause)
}
