/*
 * A two-process benchmark that measures actor-message throughput and latency between a sender and
 * a receiver ActorSystem, chosen by the single argument "sender" or "receiver". Both processes
 * read the shared testCase. The sender runs the test case's connect step, then a Lookup actor
 * resolves the receiver path with Identify and starts a Sender. The Sender keeps a fixed window of
 * byte-array messages in flight and sends one more on each Ack from the Receiver. It prints
 * per-bin, moving-average and cumulative statistics, and every send goes through the Tell strategy
 * held by the test case.
 */
package com.melritix.drawbridge.util

import java.util.concurrent.TimeUnit._

import akka.actor._
import akka.pattern.ask
import com.melritix.commons.math.SimpleExponentialMovingAverage
import com.melritix.commons.util.SystemUtils
import com.melritix.drawbridge.ConnectionManagerRequest.Connect
import com.melritix.drawbridge.transport.LogConnectionStatsActor
import com.melritix.drawbridge.ConnectionManager
import com.typesafe.config.{Config, ConfigFactory}

import scala.annotation.tailrec
import scala.concurrent.Await
import scala.concurrent.duration._

object AkkaRemotePerfTest extends App {
  val host = "172.17.101.103"
  val senderPort = 5001
  val receiverPort = 5002
  /**
   * Used both as the name the receiver actor is created under and as the last segment of the path
   * the sender looks up, so the two always agree.
   */
  val receiverActorName = "receiver"
  /**
   * The scheduler class name is put into both generated configs as akka.scheduler.implementation.
   */
  val schedulerClass = classOf[ScheduledThreadPoolExecutorScheduler].getName
  /**
   * 128 * 1024 = 131072 bytes, used for both the SSL input and output buffer sizes in the
   * drawbridge config.
   */
  val sslBufferSize = 128 * 1024L

  /**
   * Both processes use this one test case, so sender and receiver get the same message, window and
   * transport settings as long as both are started from the same build.
   */
  val testCase = drawbridgeTestCase(
        messageSize = 1000,
        randomMessage = false,
        windowSize = 256,
        enableSsl = true,
        enableBatching = false,
        enableCompression = true
      )

  /**
   * Chooses between the long log line (bin / moving average / cumulative) and the short per-bin
   * line in Sender.received.
   */
  val logAverages = true
  val logConnectionStats = false

  private def drawbridgeTestCase(messageSize: Int, randomMessage: Boolean, windowSize: Int, enableSsl: Boolean, enableBatching: Boolean, enableCompression: Boolean): TestCase = {
    // Asks the ConnectionManager to connect to the receiver address and blocks for up to 5
    // seconds; Await.result throws on timeout or failure, which startSender catches.
    def connect(system: ActorSystem): Unit = {
      val address = Address("drawbridge", "receiver", host, receiverPort)
      implicit val timeout: akka.util.Timeout = akka.util.Timeout(5000, java.util.concurrent.TimeUnit.MILLISECONDS)
      val future = ConnectionManager()(system) ? Connect(address)
      Await.result(future, timeout.duration)
    }

    TestCase(
      makeDrawbridgeConfig(host, senderPort, enableSsl, enableBatching, enableCompression),
      makeDrawbridgeConfig(host, receiverPort, enableSsl, enableBatching, enableCompression),
      Address("drawbridge", "receiver", host, receiverPort) + s"/user/$receiverActorName",
      messageSize = messageSize,
      randomMessage = randomMessage,
      windowSize = windowSize,
      tell = DirectTell,
      connect = connect
    )
  }

  private def akkaRemoteTestCase(messageSize: Int, randomMessage: Boolean, windowSize: Int, enableSsl: Boolean, enableBatching: Boolean, enableCompression: Boolean): TestCase = {
    // makeAkkaRemoteConfig takes no SSL, batching or compression flags, so only the one
    // combination it hard-codes is accepted; any other throws IllegalArgumentException.
    require(enableSsl, "ssl currently not configurable; must be true")
    require(!enableBatching, "batching currently not configurable; must be false")
    require(enableCompression, "compression currently not configurable; must be true")

    TestCase(
      makeAkkaRemoteConfig(host, senderPort),
      makeAkkaRemoteConfig(host, receiverPort),
      Address("akka.ssl.tcp", "receiver", host, receiverPort) + s"/user/$receiverActorName",
      messageSize = messageSize,
      randomMessage = randomMessage,
      windowSize = windowSize,
      tell = InterceptedTell,
      connect = _ => ()
    )
  }

  private def makeDrawbridgeConfig(host: String, port: Int, enableSsl: Boolean, enableBatching: Boolean, enableCompression: Boolean): Config = {
    ConfigFactory.parseString(
      s"""
      akka {
        actor.provider = "akka.drawbridge.DrawbridgeActorRefProvider"
        loglevel = "INFO"
        debug {
          receive = on
          autoreceive = on
          lifecycle = on
          unhandled = on
          fsm = on
          event-stream = on
        }
        scheduler {
          implementation = $schedulerClass
          #tick-duration = 1ms
          #ticks-per-wheel = 8192
        }
      }
      drawbridge.transport {
        hostname = $host
        port = $port
        default-transport-provider.enable-ssl = $enableSsl
        default-transport-provider.enable-batching = $enableBatching
        default-transport-provider.enable-compression = $enableCompression
        ssl {
          key-store = "${SharedKeyStore.file.toString.replaceAll("""\\""", """\\\\""")}"
          key-store-password = ${SharedKeyStore.password}
          key-password = ${SharedKeyStore.password}
          trust-store = "${SharedKeyStore.file.toString.replaceAll("""\\""", """\\\\""")}"
          trust-store-password = ${SharedKeyStore.password}
          
          input-buffer-size = $sslBufferSize
          output-buffer-size = $sslBufferSize
        }
      }
    """)
  }

  private def makeAkkaRemoteConfig(host: String, port: Int): Config = {
    // resolve() is needed because the HOCON += appends to extensions and interceptors are
    // self-referential substitutions that stay unresolved until this call.
    ConfigFactory.parseString(
      s"""
      akka {
        loglevel = "INFO"

        actor.provider = "akka.remote.RemoteActorRefProvider"

        extensions += "com.melritix.commons.akka.remote.reachwatch.ReachabilityWatch"
        extensions += "com.melritix.commons.akka.intercept.InterceptedDelivery"

        remote {
          enabled-transports = ["akka.remote.netty.ssl"]
          system-message-buffer-size = 10000

          netty.ssl {
            hostname = $host
            port = $port
            maximum-frame-size = 512000b
            security {
              key-store = "${SharedKeyStore.file.toString.replaceAll("""\\""", """\\\\""")}"
              key-store-password = ${SharedKeyStore.password}
              key-password = ${SharedKeyStore.password}
              trust-store = "${SharedKeyStore.file.toString.replaceAll("""\\""", """\\\\""")}"
              trust-store-password = ${SharedKeyStore.password}
              protocol = "TLSv1.2"
            }
          }

          transport-failure-detector {
            acceptable-heartbeat-pause = 120 s
          }

          watch-failure-detector {
            heartbeat-interval = 100 s
            threshold = 10.0
            max-sample-size = 200
            min-std-deviation = 10 s
            acceptable-heartbeat-pause = 24 h
            reachability-check-interval = 100 s
            expected-response-after = 300 s
          }
        }

        scheduler {
          implementation = $schedulerClass
          #tick-duration = 1ms
          #ticks-per-wheel = 8192
        }
      }
      liveaction.akka.intercept {
        interceptors += "com.melritix.commons.akka.intercept.SerializingInterceptor"
        interceptors += "com.melritix.commons.akka.intercept.CompressingInterceptor"
        interceptors += "com.melritix.commons.akka.intercept.ChunkingInterceptor"
        interceptors += "com.melritix.commons.akka.intercept.ReliableDeliveryInterceptor"
        
        reliable-delivery {
          send-buffer-capacity = 10000
          resend-interval = 12 s
          warn-queue-size-threshold-ratio = 0.5
          warn-queue-size-interval = 5 m
          log-roundtrip-time = false
        }
        serializer {
          send-buffer-min-size = 2000000
          send-buffer-max-size = 8000000
        }
        chunker {
          chunk-size = 500000
        }
        compressor {
          compress-buffer-min-size = 1000000
          compress-buffer-max-size = 4000000
          uncompress-buffer-min-size = 2000000
          uncompress-buffer-max-size = 8000000
        }
      }
      liveaction.akka.remote {
        reachability-watch-failure-detector {
          heartbeat-interval = 1 s
          threshold = 12.0
          max-sample-size = 200
          min-std-deviation = 200 ms
          acceptable-heartbeat-pause = 120 s
          reachability-check-interval = 1 s
          expected-response-after = 5 s
          log-heartbeat-time = false
          log-heartbeat-time-threshold = 5 s
        }
      }
    """).resolve()
  }

  /**
   * Connecting must finish before Lookup is created, since the Identify message needs a live
   * connection to reach the receiver.
   */
  def startSender(testCase: TestCase): Unit = {
    println("starting sender")
    val system = ActorSystem("sender", testCase.senderConfig)
    if (logConnectionStats) system.actorOf(LogConnectionStatsActor.props(5.seconds))
    try testCase.connect(system)
    catch { case e: Throwable => system.terminate(); throw e }
    system.actorOf(Props(new Lookup(testCase)))
  }

  def startReceiver(): Unit = {
    println("starting receiver")
    val system = ActorSystem("receiver", testCase.receiverConfig)
    if (logConnectionStats) system.actorOf(LogConnectionStatsActor.props(5.seconds))
    system.actorOf(Props[Receiver], receiverActorName)
  }

  // Any argument list other than exactly "sender" or "receiver" prints usage and exits with status
  // 0.
  if (args.length == 1 && args(0) == "sender") startSender(testCase)
  else if (args.length == 1 && args(0) == "receiver") startReceiver()
  else {
    println("Usage:  AkkaRemotePerfTest [sender|receiver]")
    System.exit(0)
  }

  @tailrec
  private def repeat(n: Int)(f : => Unit): Unit = {
    if (n > 0) {
      f
      repeat(n - 1)(f)
    }
  }

  /**
   * Carries the length of the byte array the receiver got, which the sender adds to its byte
   * counters.
   */
  case class Ack(bytesReceived: Int)

  trait Tell {
    def tell(system: ActorSystem, msg: Any, recipient: ActorRef, sender: ActorRef): Unit
  }

  object DirectTell extends Tell {
    /**
     * Plain ActorRef.tell; the system parameter is not used here.
     */
    def tell(system: ActorSystem, msg: Any, recipient: ActorRef, sender: ActorRef): Unit = recipient.tell(msg, sender)
  }

  object InterceptedTell extends Tell {
    def tell(system: ActorSystem, msg: Any, recipient: ActorRef, sender: ActorRef): Unit =
      ???
  }

  abstract class TellActor(_tell: Tell) extends Actor {
    /**
     * Binds this actor's self as the sender, so replies such as Ack come back to it.
     */
    def tell(msg: Any, recipient: ActorRef): Unit = _tell.tell(context.system, msg, recipient, self)
  }

  class Lookup(testCase: TestCase) extends Actor {
    println(s"requesting identify from '${testCase.receiverPath}'")
    // Sent once, when the actor is constructed; the reply arrives in receive.
    context.actorSelection(testCase.receiverPath) ! Identify(())

    override def receive = {
      // Only a positive identity is matched; an ActorIdentity with None goes unhandled, so no
      // Sender is started and nothing is sent.
      case ActorIdentity(_, Some(receiver)) =>
        println(s"identified receiver: $receiver")
        context.actorOf(Props(new Sender(receiver, testCase)))
    }
  }

  class Sender(receiver: ActorRef, testCase: TestCase) extends TellActor(testCase.tell) {

    /**
     * One second in nanoseconds. A bin closes on the first Ack that comes at least this long after
     * the bin began, so a bin can run longer than a second.
     */
    val binSize = 1000000000L
    val startNanos = System.nanoTime()

    var latencyNanos = 0L
    var bytesAcked = 0L
    var messagesAcked = 0

    var binStartNanos = startNanos
    var binLatencyNanos = 0L
    var binBytesAcked = 0L
    var binMessagesAcked = 0

    /**
     * Queue of send timestamps, oldest first; each Ack takes the head, so latency assumes Acks
     * arrive in the order the messages were sent.
     */
    var sendTimesNanos: Vector[Long] = Vector.empty

    var binCount = 0
    var totalCpu: Double = 0

    val averageInterval = 10
    /**
     * Each average gets the smoothing factor 1.0 / 10 = 0.1.
     */
    val latencyMovingAverage = new SimpleExponentialMovingAverage(1.0 / averageInterval)
    val messageRateMovingAverage = new SimpleExponentialMovingAverage(1.0 / averageInterval)
    val byteRateMovingAverage = new SimpleExponentialMovingAverage(1.0 / averageInterval)
    val cpuMovingAverage = new SimpleExponentialMovingAverage(1.0 / averageInterval)

    println(s"sending ${testCase.windowSize} messages")
    // Starts the window: windowSize messages go out at once, and since each Ack sends exactly one
    // more, that many stay in flight.
    repeat(testCase.windowSize)(send(receiver))

    override def receive: PartialFunction[Any, Unit] = {
      case Ack(bytesReceived) =>
        received(bytesReceived)
        send(receiver)
    }

    /**
     * Example: a bin of 2e9 ns with 4000 Acks of 1000 bytes and 8e9 ns of summed latency gives 8e9
     * / 4000 / 1e6 = 2 ms, 1e9 * 4000 / 2e9 = 2000 msg/s and 2,000,000 bytes/s.
     */
    private def received(currentBytesAcked: Int): Unit = {
      val now = System.nanoTime()
      val elapsedNanos = now - startNanos
      val binElapsedNanos = now - binStartNanos

      val sentNanos = sendTimesNanos.head
      sendTimesNanos = sendTimesNanos.tail

      val currentLatencyNanos = now - sentNanos
      latencyNanos += currentLatencyNanos
      binLatencyNanos += currentLatencyNanos

      messagesAcked += 1
      binMessagesAcked += 1

      bytesAcked += currentBytesAcked
      binBytesAcked += currentBytesAcked

      if (binElapsedNanos >= binSize) {
        val binAverageLatencyMillis = binLatencyNanos.toDouble / binMessagesAcked / 1000000
        val binMessageRate = 1000000000.0 * binMessagesAcked / binElapsedNanos
        val binByteRate = 1000000000.0 * binBytesAcked / binElapsedNanos
        val binCpu = SystemUtils.getProcessCpuLoadPercent

        // These locals shadow the fields; the value addValue returns is printed as the current
        // moving average.
        val latencyMovingAverage = this.latencyMovingAverage.addValue(binAverageLatencyMillis)
        val messageRateMovingAverage = this.messageRateMovingAverage.addValue(binMessageRate)
        val byteRateMovingAverage = this.byteRateMovingAverage.addValue(binByteRate)
        val cpuMovingAverage = this.cpuMovingAverage.addValue(binCpu)

        val averageLatencyMillis = latencyNanos.toDouble / messagesAcked / 1000000
        val messageRate = 1000000000.0 * messagesAcked / elapsedNanos
        val byteRate = 1000000000.0 * bytesAcked / elapsedNanos
        // Mean of every bin's CPU reading including this one: totalCpu and binCount cover earlier
        // bins only, so earlier bins summing 150 over 3 plus 60 now give 210 / 4 = 52.5.
        val cpu = (totalCpu + binCpu) / (binCount + 1)

        if (logAverages) println(
          f"$binCount%s: " +
            f"latency: $binAverageLatencyMillis%,.3f / $latencyMovingAverage%,.3f / $averageLatencyMillis%,.3f ms, " +
            f"message rate: $binMessageRate%,.0f / $messageRateMovingAverage%,.0f / $messageRate%,.0f msg/s, " +
            f"byte rate: $binByteRate%,.0f / $byteRateMovingAverage%,.0f / $byteRate%,.0f bytes/s, " +
            f"process cpu: $binCpu%,.1f%% / $cpuMovingAverage%,.1f%% / $cpu%,.1f%%")
        else println(
          f"$binCount%s: " +
            f"latency: $binAverageLatencyMillis%,.3f ms, " +
            f"message rate: $binMessageRate%,.0f msg/s, " +
            f"byte rate: $binByteRate%,.0f bytes/s, " +
            f"process cpu: $binCpu%,.1f%%")

        // The bin counters reset only after printing; binCount grows afterwards, so printed bin
        // numbers start at 0.
        binStartNanos = now
        binLatencyNanos = 0L
        binBytesAcked = 0L
        binMessagesAcked = 0

        binCount += 1
        totalCpu += binCpu
      }
    }

    private def send(receiver: ActorRef): Unit = {
      // The timestamp is taken before the tell, so measured latency includes the time spent
      // sending.
      sendTimesNanos = sendTimesNanos :+ System.nanoTime()
      tell(testCase.messageGenerator.next(), receiver)
    }

  }

  class Receiver extends TellActor(testCase.tell) {
    def receive: Receive = {
      case bs:Array[Byte] =>
        // Replies to the message's sender with the array length; anything other than a byte array
        // is only printed and gets no Ack.
        tell(Ack(bs.length), sender())
      case other =>
        println("received other: " + other)
    }
  }

  case class TestCase(senderConfig: Config,
                      receiverConfig: Config,
                      receiverPath: String,
                      messageSize: Int,
                      randomMessage: Boolean,
                      windowSize: Int,
                      tell: Tell,
                      connect: (ActorSystem) => Unit) {

    /**
     * Endless iterator (hasNext is always true) that builds a new array of messageSize bytes on
     * each next, so no two messages share a buffer.
     */
    val messageGenerator: Iterator[Array[Byte]] = new Iterator[Array[Byte]] {
      // The generator is left null when messages are not random; next only uses it when
      // randomMessage is true.
      private val rng: scala.util.Random = if (randomMessage) new scala.util.Random else null
      private val nonRandomSource: Array[Byte] = ("Gets the raw bytes for given info element id from this flow record, " +
        "or null if this flow record does not contain the given info element id.  ").getBytes

      def hasNext: Boolean = true

      def next(): Array[Byte] = {
        val data = new Array[Byte](messageSize)
        if (randomMessage) rng.nextBytes(data)
        else fill(data, nonRandomSource)
        data
      }

      // repeats sourceData across the array starting at offset
      private def fill(array: Array[Byte], sourceData: Array[Byte], offset: Int = 0): Unit = {
        // Example: a 150-byte source filling a 1000-byte array copies at 0, 150, …, 750, then a
        // final 100-byte piece at 900.
        var pos = offset
        while (pos < array.length) {
          val copySize = math.min(sourceData.length, array.length-pos)
          System.arraycopy(sourceData, 0, array, pos, copySize)
          pos = pos + copySize
        }
      }
    }
  }
}
