/*
 * Tests StreamTransport over a fake network connection that records writes and lets the test
 * inject inbound bytes. streamBytes captures the header and one frame written by a sending stream
 * connection. Those bytes, whole, split or corrupted, are fed to a fresh receiving stream
 * connection, whose events go to a queue. A last test makes the network refuse writes to check how
 * soon the stream layer retries.
 */
package com.melritix.drawbridge.transport

import java.util.concurrent.{ LinkedBlockingQueue, TimeUnit }
import java.util.concurrent.atomic.AtomicInteger

import akka.actor.{ ActorSystem, ExtendedActorSystem }
import akka.util.ByteString
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{ AfterEach, Test }

import scala.concurrent.duration._
import scala.concurrent.{ Await, Future, Promise }

class StreamTransportTest {

  private implicit val system: ExtendedActorSystem = ActorSystem("stream-transport-test").asInstanceOf[ExtendedActorSystem]

  @AfterEach
  def terminateSystem(): Unit = Await.result(system.terminate(), 30.seconds)

  /**
   * The network below the stream layer: keeps what is written and hands inbound bytes to the
   * listener the stream layer registers.
   */
  private class RecordingConnection extends Connection {
    /**
     * Every payload the stream layer writes, in order.
     */
    val written = new LinkedBlockingQueue[ByteString]()
    private val closedPromise = Promise[Unit]()

    /**
     * The stream layer completes this with its listener; deliver blocks until that has happened.
     */
    override val listenerPromise: Promise[ConnectionListener] = Promise()
    override def role: ConnectionRole = ConnectionRole.Client
    override def localAddress: Address = Address("localhost", 1)
    override def remoteAddress: Address = Address("localhost", 2)
    /**
     * An unbounded LinkedBlockingQueue always accepts, so writes are never refused here.
     */
    override def write(payload: ByteString): Boolean = written.add(payload)
    override def bytesSent: Long = 0
    override def bytesReceived: Long = 0
    override def close(): Future[Unit] = { closedPromise.trySuccess(()); closedPromise.future }
    override def closedFuture: Future[Unit] = closedPromise.future

    def deliver(bytes: ByteString): Unit =
      Await.result(listenerPromise.future, 5.seconds).notify(ConnectionEvent.InboundPayload(bytes))
  }

  private def streamConnection(underlying: Connection): Connection = {
    val network = new Transport {
      // connect hands back the given connection; bind fails because these tests only connect.
      override def connect(address: Address, connectTimeout: FiniteDuration): Future[Connection] = Future.successful(underlying)
      override def bind(address: Address, bindTimeout: FiniteDuration): Future[Binding] = Future.failed(new UnsupportedOperationException)
    }
    // The result is the stream-level connection layered over the underlying one.
    Await.result(StreamTransport(network).connect(underlying.remoteAddress), 5.seconds)
  }

  /**
   * The stream header and one frame, as the sending side writes them for the payload.
   */
  private def streamBytes(payload: ByteString): ByteString = {
    val sendingNetwork = new RecordingConnection
    val sending = streamConnection(sendingNetwork)
    // Events on the sending side are ignored; only its written bytes matter.
    sending.listenerPromise.success(new ConnectionListener { def notify(event: ConnectionEvent): Unit = () })
    assertTrue(sending.write(payload))
    // The first write is the stream header and the second is the frame carrying the payload.
    val header = sendingNetwork.written.poll(5, TimeUnit.SECONDS)
    val frame = sendingNetwork.written.poll(5, TimeUnit.SECONDS)
    header ++ frame
  }

  private def receivingConnection(network: RecordingConnection): LinkedBlockingQueue[ConnectionEvent] = {
    val events = new LinkedBlockingQueue[ConnectionEvent]()
    streamConnection(network).listenerPromise.success(new ConnectionListener {
      def notify(event: ConnectionEvent): Unit = events.add(event)
    })
    events
  }

  @Test
  def partialFrameIsDeliveredOnlyOnceComplete(): Unit = {
    val payload = ByteString("hello drawbridge")
    val bytes = streamBytes(payload)
    val network = new RecordingConnection
    val events = receivingConnection(network)

    // All but the last byte: no event may appear within 500 ms.
    network.deliver(bytes.dropRight(1))
    assertNull(events.poll(500, TimeUnit.MILLISECONDS))

    network.deliver(bytes.takeRight(1))
    assertEquals(ConnectionEvent.InboundPayload(payload), events.poll(5, TimeUnit.SECONDS))
  }

  @Test
  def corruptedFrameClosesTheConnection(): Unit = {
    val bytes = streamBytes(ByteString("hello drawbridge"))
    // XOR with 0xFF flips every bit of the byte six from the end, which lies inside the frame
    // since the payload alone is 16 bytes.
    val corrupted = bytes.updated(bytes.size - 6, (bytes(bytes.size - 6) ^ 0xFF).toByte)
    val network = new RecordingConnection
    val events = receivingConnection(network)

    network.deliver(corrupted)

    // The stream layer must close the network connection and deliver no payload.
    Await.result(network.closedFuture, 5.seconds)
    assertNull(events.poll(500, TimeUnit.MILLISECONDS))
  }

  @Test
  def refusedWriteIsRetriedWithinASecondOnceTheNetworkTakesDataAgain(): Unit = {
    // 13 refusals: retries doubling from 1 ms wait about 8 s uncapped, about 4 s capped at 1 s.
    val network = new RecordingConnection {
      // getAndDecrement returns 13 down to 1 on the first 13 calls, which are refused. The 14th
      // returns 0, and only then does && call super.write.
      private val refusals = new AtomicInteger(13)
      override def write(payload: ByteString): Boolean = refusals.getAndDecrement() <= 0 && super.write(payload)
    }
    val connection = streamConnection(network)
    connection.listenerPromise.success(new ConnectionListener { def notify(event: ConnectionEvent): Unit = () })
    // The stream layer accepts the write even though the network refuses it, and retries on its
    // own.
    assertTrue(connection.write(ByteString("hello drawbridge")))

    // Timeline: 6 s lies between the capped (~4 s) and uncapped (~8 s) totals, so only a capped
    // backoff lands the first accepted write in time.
    assertNotNull(network.written.poll(6, TimeUnit.SECONDS))
    // Once the network accepts again, the next write must follow within 500 ms.
    assertNotNull(network.written.poll(500, TimeUnit.MILLISECONDS))
  }
}
