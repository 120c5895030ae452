/*
 * Wraps a cached thread pool as the implicit execution context for blocking socket calls and
 * starts the TcpManager actor, which takes that context implicitly, under a fixed name.
 */
package com.melritix.drawbridge.io

import akka.actor._
import akka.io.IO
import com.melritix.drawbridge.Utils
import com.typesafe.scalalogging.LazyLogging
import java.util.concurrent.Executors

class BlockingTcpExtension(system: ActorSystem) extends IO.Extension with LazyLogging {

  implicit val blockingExecutionContext = Utils.makeExecutionContext(Executors.newCachedThreadPool(), logger)

  val manager: ActorRef = system.actorOf(Props(new TcpManager()), name = "BlockingTcpManager")

}
