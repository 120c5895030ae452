/*
 * Declares how a transport is built from a timeout and TCP socket options.
 */
package com.melritix.drawbridge.transport

import scala.concurrent.duration.FiniteDuration

trait TransportProvider {
  def createTransport(connectionTimeout: FiniteDuration, tcpNodelay: Boolean, tcpKeepalive: Boolean): Transport
}
