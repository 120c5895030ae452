/*
 * Entry point for the master process. It splits master options from the arguments, sets up console
 * logging, and starts a controller that launches SlaveProcessMain with the remaining arguments.
 * The config turns on logging of unhandled messages on top of Akka's reference defaults.
 */
package com.melritix.lanet.common.main.controller;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import org.apache.logging.log4j.Level;

public class MasterProcessMain {
   public static void main(String... args) {
      ImmutablePair<MasterOptions, String[]> optionsArgs = MasterSlaveCommandUtils.extractMasterOptions(args);
      final MasterOptions options = optionsArgs.getFirst();
      args = optionsArgs.getSecond();

      Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.FULL);
      new MasterProcessController(getConfig(), SlaveProcessMain.class.getName(), args, options.isPipeStreams());
   }

   private static Config getConfig() {
      return ConfigFactory.parseString("akka.actor.debug.unhandled = on")
                          .withFallback(ConfigFactory.defaultReference());
   }
}
