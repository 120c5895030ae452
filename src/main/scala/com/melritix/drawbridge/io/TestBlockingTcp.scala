/*
 * Runs a local echo exchange over the BlockingTcp extension, with a server actor and a client
 * actor started by main on one localhost port. The server binds, takes the first incoming
 * connection, registers itself for it and writes each received chunk back. The client connects,
 * registers, then sends "Hello0", "Hello1" and so on once per second, logging each echo. Each side
 * stops itself when its connection closes or its Bind or Connect fails.
 */
package com.melritix.drawbridge.io

import java.net.InetSocketAddress

import akka.actor.{Props, ActorSystem, Actor, ActorLogging, ActorRef}
import akka.io.{Tcp, IO}
import akka.util.ByteString
import scala.concurrent.duration.DurationInt

object TestBlockingTcp {

  /**
   * Both actors send their Bind or Connect command to the manager actor that IO returns for
   * BlockingTcp.
   */
  def TcpIo(implicit system: ActorSystem): ActorRef = IO(BlockingTcp)

  def main (args: Array[String]) {
    implicit val system = ActorSystem("Main")
    val port = 9876
    system.actorOf(Props(new Server(port)), "server")
    system.actorOf(Props(new Client(port)), "client")
  }

  class Server(port: Int) extends Actor with ActorLogging {
    TcpIo(context.system) ! Tcp.Bind(self, new InetSocketAddress("localhost", port))

    def receive = {
      case b @ Tcp.Bound(localAddress) =>
        log.info(s"server bound to $localAddress")

      // This case must come before the general CommandFailed case, because receive tries cases in
      // order.
      case Tcp.CommandFailed(_: Tcp.Bind) =>
        log.info("server bind failed; terminating")
        context stop self

      case c @ Tcp.CommandFailed(cmd) =>
        log.info(s"server command failed: $c")

      case c @ Tcp.Connected(remote, local) =>
        log.info(s"server received incoming connection from $remote")
        // Register makes the connection actor send Received and ConnectionClosed here. The
        // connected state has no Connected case, so only this first connection is handled.
        sender ! Tcp.Register(self)
        context.become(connected(sender))
    }

    def connected(connection: ActorRef): Receive = {
      case c @ Tcp.CommandFailed(cmd) =>
        log.info(s"server command failed: $c")

      case Tcp.Received(data) =>
        // The bytes are decoded with the platform's default charset.
        val msg = new String(data.toArray)
        // close the connection once the fourth greeting arrives
        if (msg == "Hello3")
          connection ! Tcp.Close
        log.info(s"server received/echoed: $msg")
        connection ! Tcp.Write(data)

      case c: Tcp.ConnectionClosed =>
        log.info(s"server connection closed: $c")
        context.stop(self)

    }
  }

  object Client {

    def props(remote: InetSocketAddress, replies: ActorRef) =
      Props(classOf[Client], remote, replies)
  }

  class Client(port: Int) extends Actor with ActorLogging {
    implicit val executor = context.system.dispatcher

    TcpIo(context.system) ! Tcp.Connect(new InetSocketAddress("localhost", port))
    
    /**
     * This is the suffix for the next greeting. With 0 as the first value, "Hello3" is the fourth
     * message.
     */
    var count = 0
    
    def receive = {
      case Tcp.CommandFailed(_: Tcp.Connect) =>
        log.info("client connect failed")
        context.stop(self)

      case c @ Tcp.CommandFailed(cmd) =>
        log.info(s"client command failed: $c")

      case c @ Tcp.Connected(remote, _) =>
        log.info("client connected")
        val connection: ActorRef = sender()
        connection ! Tcp.Register(self)
        context.become(connected(connection))
        // Each Tick schedules the next one, so greetings keep going once a second until the actor
        // stops.
        scheduleTick()
    }
    
    def scheduleTick(): Unit = {
      context.system.scheduler.scheduleOnce(1.second, self, Tick)
    }

    def connected(connection: ActorRef): Receive = {
      case Tick =>
        // The greeting goes through the mailbox as Send, so the Send case below does the logging
        // and writing.
        self ! Send(s"Hello$count")
        count += 1
        scheduleTick()
        
      case Send(msg) =>
        log.info(s"client sending: $msg")
        connection ! Tcp.Write(ByteString(msg.getBytes))

      case bs: ByteString =>
        connection ! Tcp.Write(bs)

      case c @ Tcp.CommandFailed(cmd) =>
        log.info(s"client command failed: $c")

      case Tcp.Received(data) =>
        log.info(s"client received: ${new String(data.toArray)}")

      case c: Tcp.ConnectionClosed =>
        log.info(s"client connection closed: $c")
        context.stop(self)
    }

  }

  case object Tick
  case class  Send(msg: String)

}
