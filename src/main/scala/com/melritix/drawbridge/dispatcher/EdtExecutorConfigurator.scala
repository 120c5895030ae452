/*
 * Runs an Akka dispatcher's tasks on the Swing event dispatch thread. The configurator ignores the
 * given thread factory and returns a factory whose single executor passes each task to
 * SwingUtilities.invokeLater. The executor has no lifecycle: shutdown does nothing, and it never
 * reports being shut down or terminated.
 */
package com.melritix.drawbridge.dispatcher

import java.util
import java.util.concurrent._
import javax.swing.SwingUtilities

import akka.dispatch.{DispatcherPrerequisites, ExecutorServiceConfigurator, ExecutorServiceFactory}
import com.typesafe.config.Config

class EdtExecutorConfigurator(config: Config, prerequisites: DispatcherPrerequisites) extends ExecutorServiceConfigurator(config, prerequisites) {
  def createExecutorServiceFactory(id: String, threadFactory: ThreadFactory): ExecutorServiceFactory = {
    EdtExecutorServiceFactory
  }
}

object EdtExecutorServiceFactory extends ExecutorServiceFactory {
  def createExecutorService: ExecutorService = EdtExecutorService
}

object EdtExecutorService extends AbstractExecutorService {
  override def execute(command: Runnable) =
    SwingUtilities.invokeLater(new Runnable {
      override def run(): Unit = command.run()
    })

  override def shutdown() = ()

  override def shutdownNow() = new util.ArrayList[Runnable]()

  override def isShutdown() = false

  override def isTerminated() = false

  /**
   * Sleeps for the whole timeout, then returns false, because the executor never terminates.
   */
  override def awaitTermination(time: Long, timeUnit: TimeUnit) = {
    Thread.sleep(timeUnit.toMillis(time))
    false
  }
}
