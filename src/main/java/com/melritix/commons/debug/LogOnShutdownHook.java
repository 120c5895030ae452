/*
 * Logs one message when the JVM runs its shutdown hooks. register installs the hook at most once
 * per JVM, and it is the only way to create one, because the constructor is private.
 */
package com.melritix.commons.debug;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LogOnShutdownHook
                extends Thread {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    private LogOnShutdownHook() {}

    public static void register() {
        // The compare-and-set makes repeated or concurrent calls register only one hook.
        if (REGISTERED.compareAndSet(false, true)) {
            Runtime.getRuntime().addShutdownHook(new LogOnShutdownHook());
        }
    }

    @Override
    public void run() {
        LOGGER.info("The JVM is performing an orderly shutdown.");
    }
}
