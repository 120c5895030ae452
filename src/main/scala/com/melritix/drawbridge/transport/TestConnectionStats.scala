/*
 * Starts two actor systems on one host, listening on ports 10001 and 10002 with SSL off, so that
 * traffic flows between them. system1 keeps trying to connect to system2 and logs connection stats
 * every 5 seconds. A one-off sender then starts an endless exchange: each echo actor sends any
 * message back to its sender after one second.
 */
package com.melritix.drawbridge.transport

import akka.actor.{Actor, ActorLogging, ActorPath, ActorRef, ActorSystem, Props}
import com.melritix.drawbridge.util.AutoConnectActor
import com.typesafe.config.ConfigFactory
import scala.concurrent.duration._

object TestConnectionStats extends App {
  val hostname: String = "172.17.101.103"
  val config1 = ConfigFactory.parseString(
    s"""
      akka {
        actor.provider = "akka.drawbridge.DrawbridgeActorRefProvider"
        loglevel = "DEBUG"
        debug {
          receive = on
          autoreceive = on
          lifecycle = on
          unhandled = on
          fsm = on
          event-stream = on
        }
      }
      drawbridge.transport.hostname = $hostname
      drawbridge.transport.port = 10001
      drawbridge.transport.default-transport-provider.enable-ssl = false
    """)
  val config2 = ConfigFactory.parseString(
    s"""
      akka {
        actor.provider = "akka.drawbridge.DrawbridgeActorRefProvider"
        loglevel = "DEBUG"
        debug {
          receive = on
          autoreceive = on
          lifecycle = on
          unhandled = on
          fsm = on
          event-stream = on
        }
      }
      drawbridge.transport.hostname = $hostname
      drawbridge.transport.port = 10002
      drawbridge.transport.default-transport-provider.enable-ssl = false
    """)

  val system1: ActorSystem = ActorSystem("system1", config1)
  val system2: ActorSystem = ActorSystem("system2", config2)

  /**
   * Must match system2's name, the shared hostname and config2's port.
   */
  val address = akka.actor.Address("drawbridge", "system2", hostname, 10002)
  val autoconnect: ActorRef = system1.actorOf(AutoConnectActor.props(address, 5 seconds), "autoconnect")
  val showStats: ActorRef = system1.actorOf(LogConnectionStatsActor.props(5 seconds))

  class TimedEchoActor extends Actor with ActorLogging {
    implicit val ec = context.system.dispatcher
    println("echo started on " + context.self)
    override def receive: Receive = {
      case msg =>
        // sender() is read now, before receive returns. The actor's implicit self becomes the
        // sender, so the two echo actors keep answering each other.
        context.system.scheduler.scheduleOnce(1.second, sender(), msg)
    }
  }
  class SendActor(path: ActorPath, from: ActorRef) extends Actor with ActorLogging {
    override def preStart(): Unit = {
      // Sending with from as sender makes b reply to that actor rather than to this one.
      context.actorSelection(path).tell("", from)
    }
    override def receive: Receive = PartialFunction.empty
  }

  val actorA = system1.actorOf(Props(classOf[TimedEchoActor]), "a")
  val actorB = system2.actorOf(Props(classOf[TimedEchoActor]), "b")

  // The path repeats hostname and port 10002, so it must be edited with them.
  system1.actorOf(Props(classOf[SendActor], ActorPath.fromString("drawbridge://system2@172.17.101.103:10002/user/b"), actorA))
}
