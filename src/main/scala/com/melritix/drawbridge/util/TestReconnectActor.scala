/*
 * Starts an actor system with the Drawbridge actor provider, verbose debug logging and SSL on port
 * 9651, using the shared key store file as both key store and trust store. It then creates an
 * AutoConnectActor aimed at a fixed address with a five-second delay.
 */
package com.melritix.drawbridge.util

import akka.actor._
import com.typesafe.config.ConfigFactory

object TestReconnectActor extends App {

  /**
   * Backslashes in the path are doubled so the quoted HOCON string keeps them literal, turning
   * C:\dev into C:\\dev in the config text.
   */
  val config = ConfigFactory.parseString(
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
      port = 9651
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
  val system = ActorSystem("test", config)

  import scala.concurrent.duration._

  val address = Address("drawbridge", "server", "172.17.101.103", 12345)
  val delay = 5.seconds
  system.actorOf(AutoConnectActor.props(address, delay), "auto-connect")
}
