/*
 * Exercises the BlockingTcp IO extension through Akka's Tcp messages. A Handler actor binds to an
 * ephemeral loopback port and queues every event with its sender, and a plain java.net.Socket acts
 * as the peer. One test checks that the connection's writer thread ends when the peer closes. The
 * other checks that unbinding leaves an accepted connection usable.
 */
package com.melritix.drawbridge.io

import java.net.{ InetAddress, InetSocketAddress, Socket }
import java.util.concurrent.{ LinkedBlockingQueue, TimeUnit }

import akka.actor._
import akka.io.{ IO, Tcp }
import akka.pattern.{ ask, gracefulStop }
import akka.util.ByteString
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{ AfterEach, Test }

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

class BlockingTcpTest {

  /**
   * Each test gets its own actor system, terminated after the test.
   */
  private implicit val system: ActorSystem = ActorSystem("blocking-tcp-test")

  @AfterEach
  def terminateSystem(): Unit = Await.result(system.terminate(), 30.seconds)

  /**
   * Registers itself for every connection and hands each event, with its sender, to the queue.
   */
  private class Handler(events: LinkedBlockingQueue[(Any, ActorRef)]) extends Actor {
    def receive = {
      // Register makes the connection actor, the sender of Connected, deliver later events to this
      // handler.
      case c: Tcp.Connected ⇒ sender() ! Tcp.Register(self); events.add((c, sender()))
      case other ⇒ events.add((other, sender()))
    }
  }

  /**
   * The writer thread is found by name: its prefix, plus the client socket's local port as the
   * suffix.
   */
  private def writerThread(clientPort: Int): Option[Thread] = Thread.getAllStackTraces.keySet.asScala.find(t ⇒
    t.getName.startsWith("TcpConnectionManager.WriteTask[") && t.getName.endsWith(s":$clientPort]"))

  @Test
  def writerThreadEndsWhenPeerCloses(): Unit = {
    val events = new LinkedBlockingQueue[(Any, ActorRef)]()
    val handler = system.actorOf(Props(new Handler(events)))
    IO(BlockingTcp).tell(Tcp.Bind(handler, new InetSocketAddress(InetAddress.getLoopbackAddress, 0)), handler)
    // The sender of Bound is the binding actor, which is later sent Unbind.
    val (Tcp.Bound(bound), binding) = events.poll(5, TimeUnit.SECONDS)
    try {
      val client = new Socket(bound.getAddress, bound.getPort)
      assertTrue(events.poll(5, TimeUnit.SECONDS)._1.isInstanceOf[Tcp.Connected])
      // The writer thread starts once Register arrives; wait for it before the client closes.
      val writer = Iterator.continually { Thread.sleep(10); writerThread(client.getLocalPort) }
        .take(500).collectFirst { case Some(t) ⇒ t }.get
      // Closing the client must produce PeerClosed and end the writer thread found above.
      client.close()
      assertEquals(Tcp.PeerClosed, events.poll(5, TimeUnit.SECONDS)._1)
      // Waits up to 5 s; a thread still alive after that fails the test.
      writer.join(5000)
      assertFalse(writer.isAlive, s"${writer.getName} still blocked after the peer closed")
    } finally Await.result(gracefulStop(binding, 5.seconds, Tcp.Unbind), 5.seconds)
  }

  @Test
  def unbindKeepsTheAcceptedConnection(): Unit = {
    val events = new LinkedBlockingQueue[(Any, ActorRef)]()
    val handler = system.actorOf(Props(new Handler(events)))
    IO(BlockingTcp).tell(Tcp.Bind(handler, new InetSocketAddress(InetAddress.getLoopbackAddress, 0)), handler)
    val (Tcp.Bound(bound), binding) = events.poll(5, TimeUnit.SECONDS)
    val client = new Socket(bound.getAddress, bound.getPort)
    try {
      // The sender of Connected is the connection actor, which is written to after the unbind.
      val (_: Tcp.Connected, connection) = events.poll(5, TimeUnit.SECONDS)
      binding ! Tcp.Unbind
      // Answered once the Unbind is handled, or once the binding and its children are gone.
      Await.result(binding.ask(Identify(None))(5.seconds), 5.seconds)
      // If the unbind had closed the connection, this byte would never arrive and read would time
      // out after 5 s.
      connection ! Tcp.Write(ByteString("x"))
      client.setSoTimeout(5000)
      assertEquals('x'.toInt, client.getInputStream.read())
    } finally client.close()
  }
}
