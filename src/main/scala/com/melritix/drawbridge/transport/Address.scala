/*
 * Validated host and port pair, printed as host:port, converted to java.net socket addresses and
 * built from them or from Akka actor addresses.
 */
package com.melritix.drawbridge.transport

import java.net.InetSocketAddress

case class Address(host: String, port: Int) {
  require((port >= 0) && (port <= 65535), s"port is out of range: $port")

  def toInetSocketAddress = new InetSocketAddress(host, port)

  override def toString: String = {
    s"$host:$port"
  }
}

object Address {
  def apply(sockAddr: InetSocketAddress): Address = {
    Address(sockAddr.getHostString, sockAddr.getPort)
  }

  def apply(actorAddr: akka.actor.Address): Address = {
    // An actor address with no host or port falls back to localhost and port 0.
    Address(actorAddr.host.getOrElse("localhost"), actorAddr.port.getOrElse(0))
  }
}
