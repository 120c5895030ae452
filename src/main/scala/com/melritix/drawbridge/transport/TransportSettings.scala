/*
 * Reads the transport settings from a config block. An empty bind hostname or bind port falls back
 * to the advertised hostname or port.
 */
package com.melritix.drawbridge.transport

import com.melritix.drawbridge.util.ConfigUtils
import com.typesafe.config.Config
import scala.concurrent.duration.FiniteDuration

import ConfigUtils._

class TransportSettings(config: Config) {
  val ProviderType: String = config.getString("transport-provider-type")
  val Hostname: String = config.getString("hostname")
  val BindHostname: String = config.getString("bind-hostname") match {
    case ""           => Hostname
    case otherwise    => otherwise
  }
  val Port: Int = config.getInt("port")
  /**
   * Read as a string so that an empty value can mean "reuse Port": "" with port 2552 gives 2552,
   * while "3000" gives 3000. Non-numeric text makes toInt throw NumberFormatException.
   */
  val BindPort: Int = config.getString("bind-port") match {
    case ""           => Port
    case otherwise    => otherwise.toInt
  }
  val ConnectionTimeout: FiniteDuration = config.getMillisDuration("connection-timeout")
  val TcpNodelay: Boolean = config.getBoolean("tcp-nodelay")
  val TcpKeepalive: Boolean = config.getBoolean("tcp-keepalive")
}
