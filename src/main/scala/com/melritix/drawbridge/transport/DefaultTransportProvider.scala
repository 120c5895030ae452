/*
 * Builds the transport stack for a connection from the actor system's config. A socket transport
 * with the given timeout and TCP options sits at the bottom. SSL and batching wrappers are added
 * only when enabled, and a stream transport always goes outermost, with compression switched by
 * config. Settings are re-read on each createTransport call.
 */
package com.melritix.drawbridge.transport

import javax.net.ssl.{ KeyManager, SSLContext, TrustManager }

import akka.actor.{ ExtendedActorSystem }
import com.melritix.commons.security.cert._
import scala.concurrent.duration.FiniteDuration

class DefaultTransportProvider(system: ExtendedActorSystem) extends TransportProvider {

  override def createTransport(connectionTimeout: FiniteDuration, tcpNodelay: Boolean, tcpKeepalive: Boolean): Transport = {
    val settings = new DefaultTransportProviderSettings(system.settings.config)

    def ssl(t: Transport) = {
      if (settings.enableSsl) SslTransport(t, initSslContext(settings.sslSettings), settings.sslSettings)
      else t
    }

    def batch(t: Transport) = {
      if (settings.enableBatching) BatchingTransport(t, settings.batchingSettings)
      else t
    }

    def stream(t: Transport) = {
      StreamTransport(t, settings.enableCompression)(system)
    }

    def socket =
      new SocketTransport(connectionTimeout, tcpNodelay, tcpKeepalive)(system)

    // Socket innermost, then SSL, batching, and stream outermost; changing the nesting changes
    // which layer sees which layer's output.
    stream(batch(ssl(socket)))
  }

  private def initSslContext(sslSettings: SslSettings): SSLContext = {
    val keyManager = new ReloadingX509KeyManager(sslSettings.keyStore, sslSettings.keyStorePassword, sslSettings.keyPassword)
    val trustManager = new ReloadingX509TrustManager(sslSettings.trustStore, sslSettings.trustStorePassword)

    val sslContext = SSLContext.getInstance("TLS")
    // A null random source makes SSLContext.init use the default SecureRandom.
    sslContext.init(Array[KeyManager](keyManager), Array[TrustManager](trustManager), null)
    sslContext
  }
}
