package com.melritix.drawbridge.io

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}
import java.net.{InetSocketAddress, ServerSocket, Socket}
import akka.io.Tcp
import akka.actor._

/**
 * INTERNAL API
 *
 * Used to start connections and to bind to local endpoints. This actor creates
 * a binding manager child actor for each bound endpoint and a connection
 * manager child actor for each outgoing connection.
 */
class TcpManager(implicit blockingExecutionContext: ExecutionContext) extends Actor {

  val nextBindingId = new Counter

  val nextConnectionId = new Counter

  override def receive = {
    case cmd: Tcp.Bind ⇒ handleBind(cmd)
    case cmd: Tcp.Connect ⇒ handleConnect(cmd)
  }

  def handleBind(bind: Tcp.Bind) = {
    // sender() is read here because the callback below runs later on another thread, when sender()
    // no longer refers to this request.
    val replyTo = sender()

    // asynchronously bind the socket
    val socketFuture: Future[ServerSocket] = Future {
      // Port 0 asks the OS for a free port, which is why the reported address is read back from
      // the socket.
      new ServerSocket(bind.localAddress.getPort, bind.backlog, bind.localAddress.getAddress)
    }

    socketFuture.onComplete {
      case Success(socket) => {
        val boundAddress = new InetSocketAddress(socket.getInetAddress, socket.getLocalPort)
        val bindingName = BlockingTcp.safeActorName(s"Bind-${nextBindingId()}-$boundAddress")

        // pass control over the TCP socket to a new binding manager actor
        val bindingManager = context.actorOf(Props(new BindingManager(replyTo, socket, bind.options)), bindingName)

        // signal to the requester that the server-socket is bound
        replyTo.tell(Tcp.Bound(boundAddress), bindingManager)
      }
      // Any exception, such as the port being in use, ends up here, and its cause is dropped.
      case Failure(_) => replyTo ! Tcp.CommandFailed(bind)
    }
  }

  def handleConnect(connect: Tcp.Connect) = {
    val replyTo = sender()

    // asynchronously create the socket
    val socketFuture: Future[Socket] = Future {
      // With no local address, the null address and port 0 leave the choice of local endpoint to
      // the OS.
      new Socket(
        connect.remoteAddress.getAddress, connect.remoteAddress.getPort,
        connect.localAddress.map(_.getAddress).orNull,
        connect.localAddress.map(_.getPort).getOrElse(0)
      )
    }

    socketFuture.onComplete {
      case Success(socket) => {
        // apply socket options to the socket that was just created
        BlockingTcp.configureSocket(socket, connect.options)

        // start the connection ActorRef
        val localAddress = new InetSocketAddress(socket.getLocalAddress, socket.getLocalPort)
        val remoteAddress = new InetSocketAddress(socket.getInetAddress, socket.getPort)
        val connectionName = BlockingTcp.safeActorName(s"Connection-${nextConnectionId()}-$remoteAddress")
        val connectionManager = context.actorOf(Props(new ConnectionManager(socket)), connectionName)

        // report back to the requester of this connection
        replyTo.tell(Tcp.Connected(remoteAddress, localAddress), connectionManager)
      }
      case Failure(_) => replyTo ! Tcp.CommandFailed(connect)
    }
  }

}
