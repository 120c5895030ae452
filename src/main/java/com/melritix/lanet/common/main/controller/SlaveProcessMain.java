/*
 * Runs the slave side end to end: it parses the control port, starts a SlaveProcessController
 * whose handler only logs and exits, then requests a restart from a separate thread.
 */
package com.melritix.lanet.common.main.controller;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Minimal slave entry point: requires -ProcessControlPort, exits with status 1 on failure and 0 on
 * shutdown, and asks the master for a restart 10 seconds after start.
 */
public class SlaveProcessMain {
    private static final Logger LOGGER = LogManager.getLogger();

    public static void main(final String... args) {
        // Logging is configured first so the controller's startup messages reach the console.
        Log4jUtils.configureConsoleAppender(
                Level.INFO,
                Log4jPattern.FULL
        );

        // Throws before any actor starts if -ProcessControlPort is missing or not an integer.
        ImmutablePair<SlaveOptions, String[]> optionsArgs = MasterSlaveCommandUtils.extractSlaveOptions(args);
        // FIXME: need to handle SIGTERM (ie: call controller.requestShutdown())?
        final SlaveProcessController controller = new SlaveProcessController(
                optionsArgs.getFirst(),
                getConfig(),
                new SlaveProcessHandler() {
                    @Override
                    public void initSuccessful() {
                        LOGGER.info("INIT SUCCESSFUL");
                    }

                    @Override
                    public void initFailed() {
                        LOGGER.info("INIT FAILED");
                        System.exit(1);
                    }

                    @Override
                    public void requestShutdown() {
                        LOGGER.info("SHUTTING DOWN");
                        System.exit(0);
                    }

                    @Override
                    public void requestImmediateShutdown() {
                        LOGGER.info("SHUTTING DOWN");
                        System.exit(0);
                    }
                }
        );
        // The restart request is sent 10000 ms after start whether or not the connection is up.
        // Before the connection exists it goes straight to the connect child; after that it
        // travels over the TCP link.
        new Thread() {
            @Override
            public void run() {
                ThreadUtils.sleepUninterruptibly(10000L);
                controller.requestRestart();
            }
        }.start();
    }

    /**
     * defaultReference loads only the reference.conf resources on the classpath, not
     * application.conf.
     */
    private static Config getConfig() {
        return ConfigFactory.defaultReference();
    }
}
