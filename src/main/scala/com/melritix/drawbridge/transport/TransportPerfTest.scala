/*
 * A throughput and latency benchmark that runs both ends of a transport stack in one process,
 * binding a receiver and connecting a sender to the same address. The sender keeps a fixed window
 * of records in flight, where each record is a header int, a length int and the payload. Each
 * 8-byte ack from the receiver records that record's latency and triggers one more send, so the
 * window stays full. Results are gathered in one-second bins and printed per bin with moving and
 * overall averages. Each peer keeps its buffers and metrics on its read executor, and its writer
 * only on its write executor.
 */
package com.melritix.drawbridge.transport

import java.util.concurrent.Executors
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

import akka.actor.ActorSystem
import akka.actor.ExtendedActorSystem
import akka.util.ByteString
import com.typesafe.config.ConfigFactory
import com.melritix.drawbridge.protocol.ByteStringReader
import com.melritix.drawbridge.protocol.ByteStringWriter
import com.melritix.drawbridge.util.SharedKeyStore
import com.typesafe.scalalogging.LazyLogging
import scala.annotation.tailrec
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.Failure
import scala.util.Random
import scala.util.Success

import com.melritix.commons.concurrent.SerializingExecutor
import com.melritix.commons.math.SimpleExponentialMovingAverage
import com.melritix.commons.security.cert.ReloadingX509KeyManager
import com.melritix.commons.security.cert.ReloadingX509TrustManager
import com.melritix.commons.util.SystemUtils

/**
 * The App body runs top to bottom at startup, building config, system and transport and then
 * starting bind and connect without waiting on either.
 */
object TransportPerfTest extends App with LazyLogging {

  val host = "172.17.101.103"
  val receiverPort = 5002
  val receiverAddress = Address(host, receiverPort)

  // defines the type of load to generate
  val testCase = TestCase(messageSize = 1 * 1000, randomMessage = false, windowSize = 256)

  // whether to include moving and overall averages in the per-bin output
  val logAverages = true

  /**
   * Used for both the SSL input and output buffers, 128 * 1024 = 131072 bytes each.
   */
  val sslBufferSize = 128 * 1024L // ciphertext buffer size
  /**
   * replaceAll doubles each backslash in the keystore path so it survives escaping inside a quoted
   * HOCON string, e.g. C:\keys becomes C:\\keys; settings not given here fall back to the loaded
   * defaults.
   */
  val config = ConfigFactory.parseString(
    s"""
      akka {
        loglevel = "INFO"
      }
      drawbridge.transport {
        ssl {
          key-store = "${SharedKeyStore.file.toString.replaceAll("\\\\", "\\\\\\\\")}"
          key-store-password = ${SharedKeyStore.password}
          key-password = ${SharedKeyStore.password}
          trust-store = "${SharedKeyStore.file.toString.replaceAll("\\\\", "\\\\\\\\")}"
          trust-store-password = ${SharedKeyStore.password}
          input-buffer-size = $sslBufferSize
          output-buffer-size = $sslBufferSize
        }
      }
    """
  ).withFallback(ConfigFactory.load)

  implicit val system = ActorSystem("system", config).asInstanceOf[ExtendedActorSystem]

  /**
   * These builders compose into a layered stack: socket or in-memory at the bottom, wrapped by SSL
   * and/or a stream layer.
   */
  def socket(): Transport = new SocketTransport()
  def mem(): Transport = new InMemTransport(new InMemConnectionRegistry(startingDynamicPort = 10000))
  def streamNoCompression(t: Transport): Transport = StreamTransport(t, enableCompression = false)
  def streamWithCompression(t: Transport): Transport = StreamTransport(t, enableCompression = true)
  def ssl(t: Transport): Transport = {
    val sslSettings = new SslSettings(config)
    SslTransport(t, initSslContext(sslSettings), sslSettings)
  }

  /**
   * Passing null as the SecureRandom lets SSLContext use its default randomness source.
   */
  def initSslContext(sslSettings: SslSettings): SSLContext = {
    val keyManager = new ReloadingX509KeyManager(
      sslSettings.keyStore,
      sslSettings.keyStorePassword,
      sslSettings.keyPassword)

    val trustManager = new ReloadingX509TrustManager(
      sslSettings.trustStore,
      sslSettings.trustStorePassword)

    val sslContext = SSLContext.getInstance("TLS")
    sslContext.init(Array[KeyManager](keyManager), Array[TrustManager](trustManager), null)
    sslContext
  }

  /**
   * Socket at the bottom, TLS over it, and a compressing stream on top, so payloads are compressed
   * before they are encrypted.
   */
  val transport = streamWithCompression(ssl(socket()))

  println(s"message size: ${testCase.messageSize}")
  println(s"window size: ${testCase.windowSize}")

  // The binding's listener is supplied by completing its promise, and each inbound connection gets
  // its own Receiver.
  transport.bind(receiverAddress).onComplete {
    case Success(binding) =>
      logger.info("bound to {}", receiverAddress)
      binding.listenerPromise.success(new BindingListener {
        override def notify(event: BindingEvent): Unit = event match {
          case BindingEvent.InboundConnection(connection) =>
            logger.info("received incoming connection")
            startReceiver(connection)
        }
      })
    case Failure(t) =>
      logger.error(s"failed to bind to $receiverAddress", t)
  }

  // The sender starts only after connect succeeds; a failure is only logged, so the test then
  // sends nothing.
  transport.connect(receiverAddress).onComplete {
    case Success(connection) =>
      logger.info("connected to {}", receiverAddress)
      startSender(connection)
    case Failure(t) =>
      logger.error(s"failed to connect to $receiverAddress", t)
  }

  /**
   * Evaluates the by-name f n times; zero or a negative n does nothing.
   */
  @tailrec
  private def repeat(n: Int)(f: => Unit) {
    if (n > 0) {
      f
      repeat(n - 1)(f)
    }
  }

  def startSender(connection: Connection): Unit = {
    println("starting sender")
    new Sender(connection)
  }

  def startReceiver(connection: Connection): Unit = {
    println("starting receiver")
    new Receiver(connection)
  }

  class Peer(name: String, connection: Connection) extends LazyLogging {

    // time to wait for retry if connection.write returns false
    val writeRetryNanos = 1000000L

    /**
     * As an Int this is -1; every record and ack starts with it, so a misaligned read shows up as
     * a different value.
     */
    val MessageHeader = 0xffffffff

    /**
     * Reads and state updates run on one single-thread pool and writes on another, so a write
     * stuck retrying never stalls read processing.
     */
    val readExecutor = new SerializingExecutor(s"$name.ReadExecutor", Executors.newFixedThreadPool(1))
    val writeExecutor = new SerializingExecutor(s"$name.WriteExecutor", Executors.newFixedThreadPool(1))

    def onReadExecutor(f: => Unit): Unit = {
      readExecutor.execute(new Runnable {
        override def run(): Unit = f
      })
    }

    def onWriteExecutor(f: => Unit): Unit = {
      writeExecutor.execute(new Runnable {
        override def run(): Unit = f
      })
    }

    /**
     * Retries until the connection accepts the bytes, sleeping 1 ms between tries; only the write
     * executor waits.
     */
    @tailrec
    final def writeBlocking(bytes: ByteString): Unit = {
      if (!connection.write(bytes)) {
        // connection is full; wait before retrying
        sleepNanos(writeRetryNanos)
        writeBlocking(bytes)
      }
    }

    /**
     * Consumes 4 bytes; on a mismatch the int is re-encoded to bytes for the log and the process
     * exits.
     */
    def consumeHeader(reader: ByteStringReader): Unit = {
      val header = reader.readInt()
      if (header != MessageHeader) {
        val writer = new ByteStringWriter
        writer.writeInt(header)

        logger.error("invalid message header: {} ({})", header, writer.get)
        System.exit(1)
      }
    }

    /**
     * Splits nanos into whole millis and leftover nanos, e.g. 1,500,000 becomes sleep(1, 500000).
     */
    def sleepNanos(nanos: Long): Unit = Thread.sleep(nanos / 1000000, (nanos % 1000000).toInt)
  }

  class Sender(connection: Connection) extends Peer("Sender", connection) {

    /**
     * Holds bytes not yet parsed into complete 8-byte acks.
     */
    var receivedBytes = ByteString.empty

    val writer = new ByteStringWriter

    // metrics state
    val binSize = 1000000000L // 1 second
    val startNanos = System.nanoTime()
    var latencyNanos = 0L
    var bytesAcked = 0L
    var messagesAcked = 0
    var binStartNanos = startNanos
    var binLatencyNanos = 0L
    var binBytesAcked = 0L
    var binMessagesAcked = 0
    /**
     * Send timestamps in send order; handleAck pairs each ack with the oldest entry, relying on
     * acks returning in send order.
     */
    var sendTimesNanos = Vector[Long]()
    var binCount = 0
    var totalCpu = 0d

    /**
     * Each moving average uses weight 1/10 per bin sample.
     */
    val averageInterval = 10
    val latencyMovingAverage = new SimpleExponentialMovingAverage(1d / averageInterval)
    val messageRateMovingAverage = new SimpleExponentialMovingAverage(1d / averageInterval)
    val byteRateMovingAverage = new SimpleExponentialMovingAverage(1d / averageInterval)
    val cpuMovingAverage = new SimpleExponentialMovingAverage(1d / averageInterval)

    // All inbound handling is moved to the read executor, so receivedBytes and metrics are only
    // touched there.
    connection.listenerPromise.success(new ConnectionListener {
      override def notify(event: ConnectionEvent): Unit = {
        onReadExecutor {
          event match {
            case ConnectionEvent.InboundPayload(bytes) =>
              receivedBytes ++= bytes
              processReceivedBytes()
            case other =>
              logger.info("received other: {}", other)
          }
        }
      }
    })

    /**
     * The timestamp is taken before the write is queued, so latency includes queueing on the write
     * executor and any writeBlocking retries; each record is data.size + 8 bytes.
     */
    def sendMessage(): Unit = {
      sendTimesNanos :+= System.nanoTime()

      onWriteExecutor {
        val data = testCase.messageGenerator.next()

        writer.writeInt(MessageHeader)  // records start
        writer.writeInt(data.size)
        writer.writeBytes(data)
        writeBlocking(writer.getAndClear())
      }
    }

    // start sending
    onReadExecutor {
      // The initial window is queued from the read executor so sendTimesNanos is appended only on
      // that thread.
      repeat(testCase.windowSize) {
        sendMessage()
      }
    }

    /**
     * Each ack is 8 bytes: the header and the acknowledged record size.
     */
    def processReceivedBytes(): Unit = {

      // process if we have the header and record size
      def process(reader: ByteStringReader): Unit = {

        consumeHeader(reader)
        val size = reader.readInt()
        handleAck(size)
        sendMessage()

        // Recurses while another full ack is buffered, sending one new message per ack.
        if (reader.available >= 8) {
          process(reader)
        }
      }

      // Any trailing partial ack is kept through readAvailable for the next payload.
      if (receivedBytes.length >= 8) {
        val reader = new ByteStringReader(receivedBytes)
        process(reader)
        receivedBytes = reader.readAvailable()
      }
    }

    /**
     * A bin closes on the first ack at least one second after it opened, e.g. 5000 acks over
     * 1.002e9 ns gives about 4990 msg/s.
     */
    private def handleAck(currentBytesAcked: Int): Unit = {
      val now = System.nanoTime()
      val elapsedNanos = now - startNanos
      val binElapsedNanos = now - binStartNanos
      val sentNanos = sendTimesNanos.head
      sendTimesNanos = sendTimesNanos.tail

      // update metrics
      val currentLatencyNanos = now - sentNanos
      latencyNanos += currentLatencyNanos
      binLatencyNanos += currentLatencyNanos
      messagesAcked += 1
      binMessagesAcked += 1
      bytesAcked += currentBytesAcked
      binBytesAcked += currentBytesAcked

      if (binElapsedNanos >= binSize) {
        // Bin latency in ms is the mean over the bin's acks; nanos are divided by 1,000,000.
        val binAverageLatencyMillis = (binLatencyNanos.toDouble / binMessagesAcked.toDouble) / 1000000
        val binMessageRate = 1000000000 * binMessagesAcked.toDouble / binElapsedNanos.toDouble
        val binByteRate = 1000000000 * binBytesAcked.toDouble / binElapsedNanos.toDouble
        val binCpu = SystemUtils.getProcessCpuLoadPercent

        // update moving averages
        val latencyAverage = latencyMovingAverage.addValue(binAverageLatencyMillis)
        val messageRateAverage = messageRateMovingAverage.addValue(binMessageRate)
        val byteRateAverage = byteRateMovingAverage.addValue(binByteRate)
        val cpuAverage = cpuMovingAverage.addValue(binCpu)

        // updates averages
        val averageLatencyMillis = (latencyNanos.toDouble / messagesAcked.toDouble) / 1000000
        // Overall rates divide totals since sender start by the total elapsed time.
        val messageRate = 1000000000 * messagesAcked.toDouble / elapsedNanos.toDouble
        val byteRate = 1000000000 * bytesAcked.toDouble / elapsedNanos.toDouble
        // Mean of all per-bin CPU samples including this one, e.g. earlier samples 10 and 20 with
        // a current 30 give (30 + 30) / 3 = 20.
        val cpu = (totalCpu + binCpu) / (binCount + 1)

        if (logAverages) {
          println(f"$binCount: latency: $binAverageLatencyMillis%,.3f / $latencyAverage%,.3f / $averageLatencyMillis%,.3f ms, " +
            f"message rate: $binMessageRate%,.0f / $messageRateAverage%,.0f / $messageRate%,.0f msg/s, " +
            f"byte rate: $binByteRate%,.0f / $byteRateAverage%,.0f / $byteRate%,.0f bytes/s, " +
            f"process cpu: $binCpu%,.1f%% / $cpuAverage%,.1f%% / $cpu%,.1f%%")
        } else {
          println(f"$binCount: latency: $binAverageLatencyMillis%,.3f ms, " +
            f"message rate: $binMessageRate%,.0f msg/s, " +
            f"byte rate: $binByteRate%,.0f bytes/s, " +
            f"process cpu: $binCpu%,.1f%%")
        }

        // The next bin starts at this ack's time, so its length is measured from here.
        binStartNanos = now
        binLatencyNanos = 0L
        binBytesAcked = 0L
        binMessagesAcked = 0
        binCount += 1
        totalCpu += binCpu
      }
    }
  }

  class Receiver(connection: Connection) extends Peer("Receiver", connection) {

    var receivedBytes = ByteString.empty
    /**
     * Some(size) while the current record's payload is still incomplete; None while its header is
     * awaited.
     */
    var messageSize: Option[Int] = None

    val writer = new ByteStringWriter

    connection.listenerPromise.success(new ConnectionListener {
      override def notify(event: ConnectionEvent): Unit = {
        onReadExecutor {
          event match {
            case ConnectionEvent.InboundPayload(bytes) =>
              receivedBytes ++= bytes
              processReceivedBytes()
            case other =>
              logger.info("received other: {}", other)
          }
        }
      }
    })

    /**
     * Reads the 8-byte header once per record, then waits for the payload; with 1000-byte messages
     * it drops 1000 bytes and acks 1008, then recurses for further buffered records.
     */
    @tailrec
    private def processReceivedBytes(): Unit = {

      if (!messageSize.isDefined && receivedBytes.length >= 8) {
        val reader = new ByteStringReader(receivedBytes)
        consumeHeader(reader)

        messageSize = Some(reader.readInt())
        receivedBytes = reader.readAvailable()
      }

      if (messageSize.isDefined) {
        val size = messageSize.get
        if (receivedBytes.length >= size) {
          receivedBytes = receivedBytes.drop(size)
          sendAck(size + 8)   // + 8 for header and record size integers that were stripped
          messageSize = None
          processReceivedBytes()
        }
      }
    }

    def sendAck(size: Int): Unit = {
      onWriteExecutor {
        writer.writeInt(MessageHeader)  // record start
        writer.writeInt(size)
        writeBlocking(writer.getAndClear())
      }
    }
  }

  case class TestCase(messageSize: Int, randomMessage: Boolean, windowSize: Int) {
    val messageGenerator: Iterator[ByteString] = new Iterator[ByteString] {
      // The generator is only created for random messages.
      private val rng = if (randomMessage) new Random() else null

      private val nonRandomSource = "Gets the raw bytes for given info element id from this flow record, or null if this flow record does not contain the given info element id.  ".getBytes
      // Non-random mode builds one ByteString once and returns it on every call; random mode fills
      // fresh bytes on each call.
      private val fixedMessage = if (randomMessage) None else Some(generate())

      // The iterator never ends; callers take as many messages as they need.
      override def hasNext: Boolean = true

      override def next(): ByteString = fixedMessage.getOrElse(generate())

      private def generate(): ByteString = {
        val data: Array[Byte] = new Array(messageSize)

        if (randomMessage)
          rng.nextBytes(data)
        else
          fill(data, nonRandomSource)

        ByteString(data)
      }

      @tailrec
      private def fill(array: Array[Byte], sourceData: Array[Byte], offset: Int = 0): Unit = {
        if (offset < array.length) {
          val copySize = math.min(sourceData.length, array.length - offset)
          System.arraycopy(sourceData, 0, array, offset, copySize)
          fill(array, sourceData, offset + copySize)
        }
      }
    }
  }
}
