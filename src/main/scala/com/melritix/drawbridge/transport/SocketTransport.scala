/*
 * Provides a TCP transport over Akka IO. Each connect or bind call spawns a short-lived system
 * actor that sends the Tcp command and completes a promise with a SocketConnection or
 * SocketBinding. The returned future is wrapped in a timeout, and the actor gets a PoisonPill on
 * any failure. The connect actor then lives until its connection actor terminates. The bind actor
 * completes its promise on Bound and then waits on the binding listener promise, buffering early
 * inbound connections so it can shut them down if that promise times out or fails.
 */
package com.melritix.drawbridge.transport

import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import akka.actor._
import akka.io.{IO, Tcp}
import akka.pattern.pipe
import com.melritix.drawbridge.Utils._
import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{Future, Promise}
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global

object SocketTransport {
  /**
   * Shared by all transport instances so every spawned actor gets a distinct name suffix;
   * systemActorOf rejects a name already in use.
   */
  val actorCounter = new AtomicInteger(0)

  case class Close(closePromise: Promise[Unit])
}

class SocketTransport(connectionTimeout: FiniteDuration = 60 seconds,
                      tcpNodelay: Boolean = true,
                      tcpKeepalive: Boolean = true)(implicit system: ExtendedActorSystem) extends Transport {

  import SocketTransport._

  override def connect(remoteAddress: Address, connectTimeout: FiniteDuration = 60 seconds): Future[Connection] = {
    val connectionPromise = Promise[Connection]()
    // The actor sends its Connect in preStart, so connecting begins as soon as it is created.
    val socketConnectActor = system.systemActorOf(SocketConnectActor.props(remoteAddress, connectionPromise), "SocketConnect-" + actorCounter.incrementAndGet())

    // The connectTimeout passed here bounds the caller's future, while the constructor's
    // connectionTimeout is what Akka applies to the socket connect itself.
    val connectionFuture = connectionPromise.future.withTimeout(connectTimeout)

    // Covers both a timeout and the actor's own CommandFailed path; if the actor has already
    // stopped, the PoisonPill just goes to dead letters.
    connectionFuture.onFailure {
      case _ => socketConnectActor ! PoisonPill
    }

    connectionFuture
  }

  override def bind(localAddress: Address, bindTimeout: FiniteDuration = 60 seconds): Future[Binding] = {
    val bindingPromise = Promise[Binding]()
    val socketBindActor = system.systemActorOf(SocketBindActor.props(localAddress, bindingPromise), "SocketBind-" + actorCounter.incrementAndGet())

    val bindingFuture = bindingPromise.future.withTimeout(bindTimeout)

    bindingFuture.onFailure {
      case _ => socketBindActor ! PoisonPill
    }

    bindingFuture
  }

  object SocketConnectActor {
    def props(remoteAddress: Address,
              connectionPromise: Promise[Connection]): Props = Props(new SocketConnectActor(remoteAddress, connectionPromise))
  }

  class SocketConnectActor(val remoteAddress: Address, val connectionPromise: Promise[Connection]) extends Actor {

    override def preStart(): Unit =
      // With a Some timeout, Akka answers a connect that takes too long with CommandFailed, which
      // receive turns into a failed promise.
      IO(Tcp) ! Tcp.Connect(remoteAddress.toInetSocketAddress, options = List(Tcp.SO.TcpNoDelay(tcpNodelay), Tcp.SO.KeepAlive(tcpKeepalive)), timeout = Some(connectionTimeout))

    override def receive: Receive = {
      case Tcp.CommandFailed(connect: Tcp.Connect) =>
        connectionPromise.failure(new ConnectionException(s"Connecting to ${connect.remoteAddress} failed"))
        context.stop(self)

      // sender() here is the per-connection Tcp actor, which the SocketConnection uses as its
      // peer.
      case Tcp.Connected(remote, local) =>
        val socketConnection = new SocketConnection(role = ConnectionRole.Client,
          localAddress = Address(local),
          remoteAddress = Address(remote),
          connectionPeer = sender())
        context.watch(socketConnection.connectionActor)
        // After this switch, only the Terminated message for this connection actor is handled, so
        // the actor lasts exactly as long as the connection.
        context.become(watchTerminated(socketConnection.connectionActor))
        connectionPromise.success(socketConnection)
    }

    def watchTerminated(connectionActor: ActorRef): Receive = {
      case Terminated(`connectionActor`) =>
        context.stop(self)
    }
  }

  object SocketBindActor {
    def props(address: Address,
              bindingPromise: Promise[Binding]): Props =
                     Props(new SocketBindActor(address, bindingPromise))

    case object BindingListenerTimeout
    case object BindingListenerReady
    case object Nop
  }

  class SocketBindActor(val address: Address, val bindingPromise: Promise[Binding]) extends Actor with ActorLogging {
    import SocketBindActor._

    /**
     * Handed to the SocketBinding on Bound; the bind actor reacts to its outcome through messages
     * piped back to itself.
     */
    val bindingListenerPromise: Promise[BindingListener] = Promise[BindingListener]()

    var binding: Option[SocketBinding] = None
    var socketConnections: Seq[SocketConnection] = Seq()

    //Until the binding listener is ready, inbound connections are tracked
    //so they can be shut down if the listener promise times out.
    var bindingListenerReady = false

    override def preStart(): Unit =
      IO(Tcp) ! Tcp.Bind(self,
        address.toInetSocketAddress,
        options = List(Tcp.SO.TcpNoDelay(tcpNodelay), Tcp.SO.KeepAlive(tcpKeepalive)))

    override def receive: Receive = {
      case Tcp.Bound(localAddress) =>
        // Uses the address reported by Bound, so binding to port 0 records the port the OS
        // actually assigned.
        binding  = Some(new SocketBinding(address = Address(localAddress), bindingListenerPromise, self))

        // Initiate shutdown if binding listener promise
        // times out or fails
        bindingListenerPromise.future
          .withTimeout(Transport.ListenerPromiseTimeout)
          .map { case _ =>
            BindingListenerReady
          } recover {

            case e: TimeoutException =>
              BindingListenerTimeout

            case _ =>
              // Binding listener promise failed.
              // The api is forcing us to deal with a failed promise,
              // so we complete it with a message that triggers cleanup.
              Nop
          } pipeTo self
        // The caller gets the binding right after Bound, before any listener is attached.
        bindingPromise.success(binding.get)

      case Tcp.CommandFailed(bind: Tcp.Bind) =>
        bindingPromise.failure(new BindingException(s"Binding to ${bind.localAddress} failed"))
        context.stop(self)

      case Tcp.Connected(remote, local) =>
        val connectionPeer = sender()

        val connection = new SocketConnection(role = ConnectionRole.Server,
          localAddress = Address(local),
          remoteAddress = Address(remote),
          connectionPeer = connectionPeer)

        // Only connections that arrive before readiness are kept, so a timeout or failure can shut
        // them down.
        if (bindingListenerReady == false) {
          socketConnections = socketConnections :+ connection
        }

        // Notification waits until the listener promise completes and runs on the global execution
        // context, not inside the actor.
        bindingListenerPromise.future.foreach { listener =>

          logFailure() {
            listener.notify(BindingEvent.InboundConnection(connection))
          }
        }

      // Closes the binding and shuts down every connection buffered while no listener existed.
      case BindingListenerTimeout =>
        log.error("Binding listener promise timeout")
        binding foreach { binding =>
          binding.close()
        }
        socketConnections foreach { connection =>
          connection.shutdown()
        }

      case BindingListenerReady =>
        bindingListenerReady = true
        //At this point the socketConnections are owned by the
        //binding listener and will be gracefully shutdown
        //by the binding.
        socketConnections = Seq()

      // Failed listener promise; cleaned up the same way as the timeout path.
      case Nop =>
        log.error("Binding listener promise failed")
        binding foreach { binding =>
          binding.close()
        }
        socketConnections foreach { connection =>
          connection.shutdown()
        }

      // Completes the caller's promise before stopping; the binding itself is not closed here.
      case Close(closePromise) =>
        closePromise.success(())
        context.stop(self)
    }
  }

}
