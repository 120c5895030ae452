/*
 * Starts an actor system named "server" from an inline config. That config selects the Drawbridge
 * actor ref provider, turns on debug logging and enables SSL on the default transport at port
 * 12345. The shared key store file and password serve as both key and trust stores.
 */
package com.melritix.drawbridge.transport

import akka.actor.ActorSystem
import com.melritix.commons.util.{Log4jPattern, Log4jUtils}
import com.melritix.drawbridge.util.SharedKeyStore
import com.typesafe.config.ConfigFactory
import org.apache.logging.log4j.Level

object TestSslServer2 extends App {
  Log4jUtils.configureConsoleAppender(Level.DEBUG, Log4jPattern.FULL)

  val config = ConfigFactory parseString (
    s"""
    akka {
      actor.provider = "akka.drawbridge.DrawbridgeActorRefProvider"
      loglevel = "INFO"
      debug {
        receive = on
        autoreceive = on
        lifecycle = on
        unhandled = on
        fsm = on
        event-stream = on
      }
    }
    drawbridge.transport {
      port = 12345
      default-transport-provider.enable-ssl = true
      ssl {
        key-store = "${SharedKeyStore.file.toString.replaceAll("\\\\", "\\\\\\\\")}"
        key-store-password = ${SharedKeyStore.password}
        key-password = ${SharedKeyStore.password}
        trust-store = "${SharedKeyStore.file.toString.replaceAll("\\\\", "\\\\\\\\")}"
        trust-store-password = ${SharedKeyStore.password}
      }
    }
  """)

  implicit val system = ActorSystem("server", config)
}
