package com.melritix.drawbridge.io

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal
import java.net.{InetSocketAddress, ServerSocket}
import akka.io.Inet.SocketOption
import akka.io.Tcp
import akka.actor._

/**
 * INTERNAL API
 */
class BindingManager(
    handler: ActorRef,
    serverSocket: ServerSocket,
    socketOptions: Traversable[SocketOption]
  )(implicit blockingExecutionContext: ExecutionContext
  ) extends Actor with ActorLogging {

  val nextConnectionId = new Counter

  /**
   * Shared with the listener thread, which checks and sets it in onTerminate.
   */
  @volatile
  var unbinding = false

  override def receive = {
    case Tcp.Unbind ⇒ handleUnbind()
    case Terminated(_) ⇒ if (context.children.isEmpty) context.stop(self)
  }

  /**
   * Repeated Unbind messages do nothing after the first one.
   */
  def handleUnbind(): Unit = {
    if (!unbinding) {
      unbinding = true

      // shutdown the ServerSocket, ignoring errors
      Future {
        // Closing wakes the accept() call with an exception, and onTerminate then sees unbinding
        // already set and logs nothing.
        serverSocket.close()
      }

      // stop this actor once its accepted connections, which are its children, have ended, as
      // with Akka's Tcp an unbind stops only the accepting
      if (context.children.isEmpty) context.stop(self) else context.children.foreach(context.watch)
    }
  }

  lazy val listener = new Runnable {
    def run(): Unit = try {
      while (true) {
        // Blocks the listener thread until a peer connects; the loop ends only through an
        // exception.
        val socket = serverSocket.accept()
        BlockingTcp.configureSocket(socket, socketOptions)
        val remoteAddress = new InetSocketAddress(socket.getInetAddress, socket.getPort)
        val localAddress = new InetSocketAddress(socket.getLocalAddress, socket.getLocalPort)

        // create an actor for the connection
        val connectionName = BlockingTcp.safeActorName(s"Connection-${nextConnectionId()}-$remoteAddress")

        val connection = context.actorOf(Props(new ConnectionManager(socket)), connectionName)

        // notify the handler
        handler.tell(Tcp.Connected(remoteAddress, localAddress), connection)
      }
    } catch {
      case NonFatal(e) ⇒ onTerminate(Some(e))
    }

    def onTerminate(throwable: Option[Throwable]): Unit = {
      // When unbinding is already set, the accept failure comes from our own close and is
      // expected.
      if (!unbinding) {
        unbinding = true

        // log the failure, if any
        throwable.foreach(log.error(_, "accept failure; closing listener"))

        // shutdown the ServerSocket, ignoring errors
        Future {
          serverSocket.close()
        }

        context.stop(self)
      }
    }
  }

  {
    val id = s"${serverSocket.getInetAddress}:${serverSocket.getLocalPort}"
    // Started during construction, so one listener thread runs for each binding.
    new Thread(listener, s"TcpBindManager.ListenTask[$id]").start()
  }

}
