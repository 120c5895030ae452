package com.melritix.drawbridge.io

import java.net.Socket
import akka.io.Inet.SocketOption
import akka.io.Tcp.SO
import akka.actor._

/**
 * TCP Extension for Akka's IO layer.
 *
 * This extension implements TCP with blocking socket I/O. Each connection
 * is backed by two threads (one for reading and another for writing) and its
 * own actor for state maintenance.
 *
 * Blocking work is off-loaded onto dedicated threads owned by the binding and
 * connection actors, so the actors themselves never block on network I/O. The
 * downside of this approach is that the throughput of each connection is
 * limited by the processing speed of a single thread.
 */
object BlockingTcp extends ExtensionId[BlockingTcpExtension] with ExtensionIdProvider {

  override def lookup() = BlockingTcp

  /**
   * Called once per actor system, so every system gets one extension, one thread pool and one
   * manager actor.
   */
  override def createExtension(system: ExtendedActorSystem) =
    new BlockingTcpExtension(system)

  /**
   * Java API: retrieve the Tcp extension for the given system.
   */
  override def get(system: ActorSystem): BlockingTcpExtension = super.get(system)

  /**
   * Apply the provided socket options to the connection.
   */
  private[io] def configureSocket(socket: Socket, socketOptions: Traversable[SocketOption]): Unit = {
    socketOptions foreach {
      case SO.KeepAlive(on) ⇒ socket.setKeepAlive(on)
      case SO.OOBInline(on) ⇒ socket.setOOBInline(on)
      case SO.TcpNoDelay(on) ⇒ socket.setTcpNoDelay(on)
      case option ⇒ option.afterConnect(socket)
    }
  }

  /**
   * Try to replace all special characters in the string so that
   * it could be used as an Akka actor name.
   */
  private[io] def safeActorName(s: String): String = {
    s.replaceAll("[^a-zA-Z0-9_.*+:@&=,!~';.-]", "_")
  }
}
