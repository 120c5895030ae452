/*
 * Picks the TCP manager actor that the messenger actors send bind and connect commands to. On
 * Windows it uses the blocking manager from BlockingTcp, and elsewhere Akka's standard Tcp
 * extension manager. The choice is fixed once at class load.
 */
package com.melritix.lanet.common.main.controller;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.io.Tcp;

import com.melritix.commons.util.OsUtils;
import com.melritix.drawbridge.io.BlockingTcp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AkkaTcpManager {
   private static final Logger LOGGER = LogManager.getLogger();
   private static final boolean USE_BLOCKING_TCP = OsUtils.isWindowsOs();

   static {
      if (USE_BLOCKING_TCP) {
         LOGGER.info("Using a blocking variant of Akka's tcp manager");
      }
   }

   private AkkaTcpManager() {
   }

   public static ActorRef get(ActorSystem system) {
      return USE_BLOCKING_TCP ? BlockingTcp.get(system).manager() : system.registerExtension(Tcp.lookup()).manager();
   }
}
