/*
 * Starts a TLS listener on a fixed address that logs each received payload and echoes it back to
 * the sender. A freshly generated key store serves as both key store and trust store for the
 * SSLContext. That context and the protocol and cipher exclusions from config wrap a
 * SocketTransport in SslTransport. Once the bind completes, the binding's listener promise is
 * fulfilled so every inbound connection gets an echoing ConnListener. Replies go through
 * sendBytes, which retries refused writes.
 */
package com.melritix.drawbridge.transport

import java.security.KeyStore
import javax.net.ssl.{SSLContext, KeyManagerFactory, TrustManagerFactory}

import akka.actor.{ActorSystem, ExtendedActorSystem}
import akka.util.ByteString
import com.melritix.commons.util.{Log4jUtils, Log4jPattern}
import com.typesafe.scalalogging.LazyLogging
import org.apache.logging.log4j.Level

import scala.annotation.tailrec
import scala.concurrent.duration._
import scala.concurrent._

object TestSslServer extends App with LazyLogging {
  Log4jUtils.configureConsoleAppender(Level.DEBUG, Log4jPattern.FULL)

  val address = Address("172.17.101.103", 12345)

  implicit val system = ActorSystem("test").asInstanceOf[ExtendedActorSystem]

  val config = system.settings.config
  val sslSettings = new SslSettings(config)

  def makeSslContext(): SSLContext = {
    val password = "pass"
    val store = genStore(password)
    // The same store is passed twice, so the server trusts the certificate it presents itself.
    val context = initSslContext(store, store, password)
    context
  }

  def initSslContext(keystore: KeyStore, truststore: KeyStore, keystorePassword: String): SSLContext = {
    val sslContext = SSLContext.getInstance("TLS")

    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    kmf.init(keystore, keystorePassword.toCharArray)

    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    tmf.init(truststore)

    // A null SecureRandom makes JSSE use its default randomness source.
    sslContext.init(kmf.getKeyManagers, tmf.getTrustManagers, null)
    sslContext
  }

  def genStore(password: String): KeyStore = {
    SslUtils.genKeyStore(password)
  }

  def sendString(c: Connection, msg: String, maxRetries: Int = 6, retryDelayMillis: Int = 10): Unit =
    sendBytes(c, ByteString(msg), maxRetries, retryDelayMillis)

  // Retries a refused write, doubling the delay each time, until the retries run out
  @throws(classOf[SendFailedException])
  @tailrec
  final def sendBytes(c: Connection, data: ByteString, maxRetries: Int = 6, retryDelayMillis: Int = 10): Unit = {
    // With the defaults this sleeps 10, 20, 40, 80, 160 and 320 ms (630 ms in total) between seven
    // write attempts before throwing.
    if (!c.write(data)) {
      if (maxRetries <= 0) throw new SendFailedException
      Thread.sleep(retryDelayMillis)
      sendBytes(c, data, maxRetries - 1, retryDelayMillis * 2)
    }
  }

  val transport = SslTransport(
    new SocketTransport,
    makeSslContext(),
    disabledProtocols = sslSettings.disabledProtocols,
    disabledCipherSuites = sslSettings.disabledCipherSuites
  )

  /**
   * Blocks startup for up to five seconds; if the bind is not done by then, Await throws and the
   * App stops.
   */
  val binding = Await.result(transport.bind(address), 5 seconds)

  logger.info(s"listening on $address")

  class ConnListener(c: Connection, id: String, echo: Boolean = false) extends ConnectionListener {
    override def notify(event: ConnectionEvent): Unit = event match {
      case ConnectionEvent.InboundPayload(payload) =>
        logger.info(s"""CONNECTION EVENT $id: received "${new String(payload.toArray)}"""")
        // The echo runs on the thread that delivers the event, so retry sleeps in sendBytes hold
        // up that thread.
        if (echo) sendBytes(c, payload)
      case ConnectionEvent.Disconnected(_) =>
        logger.info(s"CONNECTION EVENT $id: disconnected")
    }
  }

  binding.listenerPromise.success(new BindingListener {
    override def notify(event: BindingEvent): Unit = event match {
      case BindingEvent.InboundConnection(connection) =>
        // Each inbound connection gets its own listener, created with echo on and tagged "server".
        connection.listenerPromise.success(new ConnListener(connection, "server", true))
    }
  })

  class SendFailedException(msg: String = null) extends Exception
}
