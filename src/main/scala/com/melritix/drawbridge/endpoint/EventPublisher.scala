package com.melritix.drawbridge.endpoint

import akka.actor.ActorSystem
import akka.event.{ Logging, LoggingAdapter }
import akka.remote.RemotingLifecycleEvent

/**
 * Publishes remoting lifecycle events on the event stream, and logs those at or above the
 * configured level (drawbridge.log-remote-lifecycle-events).
 */
private[drawbridge] class EventPublisher(system: ActorSystem, log: LoggingAdapter, logLevel: Logging.LogLevel) {
  def notifyListeners(message: RemotingLifecycleEvent): Unit = {
    system.eventStream.publish(message)
    if (message.logLevel <= logLevel) log.log(message.logLevel, "{}", message)
  }
}
