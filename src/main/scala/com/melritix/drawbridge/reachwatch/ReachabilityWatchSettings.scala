/*
 * Wraps a Config to move actor Props onto the dispatcher named in the config.
 */
package com.melritix.drawbridge.reachwatch

import akka.actor.Props
import com.typesafe.config.Config

class ReachabilityWatchSettings(config: Config) {

  def configureDispatcher(props: Props): Props = {
    val dispatcher = config.getString("drawbridge.use-dispatcher")
    // An empty setting leaves the Props with their own dispatcher.
    if (dispatcher.isEmpty) props else props.withDispatcher(dispatcher)
  }
}
