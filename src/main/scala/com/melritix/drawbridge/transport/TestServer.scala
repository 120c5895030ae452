/*
 * Starts an ActorSystem named "other" from an inline config that sets the Drawbridge actor
 * provider, INFO logging with every debug flag on, and transport on port 12345 with SSL disabled.
 */
package com.melritix.drawbridge.transport

import akka.actor.ActorSystem
import com.typesafe.config.ConfigFactory

object TestServer extends App {

  val config = ConfigFactory.parseString("""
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
      default-transport-provider.enable-ssl = false
    }
  """)

  implicit val system = ActorSystem("other", config)
}
