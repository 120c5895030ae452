/*
 * JUnit tests that run real actor systems with the drawbridge provider on the loopback interface.
 * The tests connect systems through the ConnectionManager and check four things: a remote ask
 * round trip, a reachability watch firing when a remote actor stops, startup failing for an
 * unknown transport provider, and the server keeping the live session when a second system claims
 * the client's address. Every system a test starts is recorded and terminated after that test.
 */
package com.melritix.drawbridge

import java.net.InetAddress

import akka.actor._
import akka.pattern.ask
import akka.util.Timeout
import com.melritix.drawbridge.reachwatch.{ ReachabilityWatch, Unreachable }
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{ AfterEach, Test }

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Replies only to Strings; anything else is unhandled.
 */
object DrawbridgeRemotingTest {
  class Echo extends Actor {
    def receive = {
      case msg: String => sender() ! s"echo: $msg"
    }
  }
}

class DrawbridgeRemotingTest {
  import DrawbridgeRemotingTest._

  /**
   * Used both as the ask timeout and as the wait for results.
   */
  private implicit val timeout: Timeout = Timeout(10.seconds)

  // this machine's loopback interface
  private val host = InetAddress.getLoopbackAddress.getHostAddress

  /**
   * Collects every system started in a test so terminateSystems can stop them all, including those
   * a failing test leaves behind.
   */
  private var systems: List[ActorSystem] = Nil

  /**
   * Configured as the project's own drawbridge systems are: the drawbridge provider, a hostname
   * and port (0 picks a free one), SSL off, the reachability watch extension; extraConfig adds to these.
   */
  private def startSystem(name: String, extraConfig: String = ""): ActorSystem = {
    // extraConfig comes after the base keys, and later HOCON definitions win, so a test can
    // override the port or the transport provider. Library defaults fill in everything else.
    val config = ConfigFactory.parseString(
      s"""
      akka.actor.provider = "akka.drawbridge.DrawbridgeActorRefProvider"
      akka.extensions += "com.melritix.drawbridge.reachwatch.ReachabilityWatch"
      drawbridge.transport.hostname = "$host"
      drawbridge.transport.port = 0
      drawbridge.transport.default-transport-provider.enable-ssl = false
      $extraConfig
      """).withFallback(ConfigFactory.load()).resolve()
    val system = ActorSystem(name, config)
    systems ::= system
    system
  }

  /**
   * JUnit creates a new test instance for each test method by default, so this list holds only the
   * current test's systems.
   */
  @AfterEach
  def terminateSystems(): Unit = systems.foreach(system => Await.result(system.terminate(), 30.seconds))

  /**
   * The real port is known only after binding, because the configured port is 0.
   */
  private def addressOf(system: ActorSystem): Address =
    system.asInstanceOf[ExtendedActorSystem].provider.getDefaultAddress

  /**
   * Asks the from-system's connection manager to connect and fails the test unless the reply is
   * Connected.
   */
  private def connect(from: ActorSystem, to: ActorSystem): Unit = {
    val reply = Await.result(ConnectionManager.get(from) ? ConnectionManagerRequest.Connect(addressOf(to)), timeout.duration)
    assertTrue(reply.isInstanceOf[ConnectionManagerEvent.Connected], s"unexpected reply $reply")
  }

  @Test
  def twoActorSystemsExchangeAMessageOverLoopback(): Unit = {
    val server = startSystem("server")
    val client = startSystem("client")
    server.actorOf(Props[Echo], "echo")

    connect(client, server)

    // The selection is addressed by the server's bound default address, so the message travels
    // over the drawbridge connection.
    val echo = client.actorSelection(RootActorPath(addressOf(server)) / "user" / "echo")
    assertEquals("echo: hello", Await.result(echo ? "hello", timeout.duration))
  }

  @Test
  def watcherIsToldWhenAWatchedRemoteActorStops(): Unit = {
    val server = startSystem("server")
    val client = startSystem("client")
    val target = server.actorOf(Props[Echo], "target")

    connect(client, server)

    // resolveOne yields a remote ActorRef, which watchActor needs instead of a selection.
    val remoteTarget = Await.result(
      client.actorSelection(RootActorPath(addressOf(server)) / "user" / "target").resolveOne(), timeout.duration)
    val watcher = Inbox.create(client)
    ReachabilityWatch.watchActor(client, watcher.getRef(), remoteTarget)
    // a round trip over the same connection lets the watch request reach the server first
    assertEquals("echo: ping", Await.result(remoteTarget ? "ping", timeout.duration))

    // Stopping the actor on the server is what should make the client's watcher receive
    // Unreachable with terminated set.
    server.stop(target)

    assertEquals(Unreachable(remoteTarget, terminated = true), watcher.receive(10.seconds))
  }

  @Test
  def startFailsAtOnceWhenTheTransportProviderCannotBeInstantiated(): Unit = {
    // The failure surfaces from ActorSystem creation inside startSystem, so the system never joins
    // the list of systems to terminate.
    val e = assertThrows(classOf[IllegalArgumentException],
      () => startSystem("broken", "drawbridge.transport.transport-provider-type = \"no.such.Provider\""))
    assertTrue(e.getMessage.startsWith("Cannot instantiate transport provider [no.such.Provider]"), e.getMessage)
  }

  @Test
  def duplicateInboundConnectionKeepsTheLiveSession(): Unit = {
    val server = startSystem("server")
    val client = startSystem("client")
    // The Connected reply carries the session key that the final assertion expects to survive.
    val first = Await.result(ConnectionManager.get(client) ? ConnectionManagerRequest.Connect(addressOf(server)), timeout.duration)
    // a second system advertising the client's address, as a restarted client would
    val twin = startSystem("client", s"drawbridge.transport.port = ${addressOf(client).port.get}\ndrawbridge.transport.bind-port = 0")
    // Subscribing before connecting ensures the inbox sees every connection event from the twin's
    // attempt.
    val events = Inbox.create(twin)
    events.send(ConnectionManager.get(twin), ConnectionManagerRequest.Subscribe)
    events.send(ConnectionManager.get(twin), ConnectionManagerRequest.Connect(addressOf(server)))
    // the server closes the duplicate, so the twin's attempt ends only after the server handled it
    Iterator.continually(events.receive(10.seconds)).find {
      // Only a failed or closed connection ends the wait. Other events are skipped, and 10 s with
      // no event throws.
      case _: ConnectionManagerEvent.ConnectFailed | _: ConnectionManagerEvent.Disconnected => true
      case _ => false
    }
    // the server's table keeps the live connection from the client, with its session key
    val live = Connection(addressOf(client), Peer.Remote, first.asInstanceOf[ConnectionManagerEvent.Connected].connection.sessionKey, None)
    // Comparing with a one-element Seq also checks that the server holds no second entry for the
    // twin.
    assertEquals(ConnectionManagerEvent.Connections(Seq(live)),
      Await.result(ConnectionManager.get(server) ? ConnectionManagerRequest.GetConnections, timeout.duration))
  }
}
