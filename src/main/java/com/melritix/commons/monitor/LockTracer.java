/*
 * Lock probe that writes one info log line per step, formatted as name/id (for example "Lock
 * acquired: cache/7"), so the start, acquire and release lines of one lock use can be matched.
 */
package com.melritix.commons.monitor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LockTracer implements LockProbe {

    private static final Logger LOGGER = LogManager.getLogger();

    private final String name;

    public LockTracer(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void start(long id) {
        LOGGER.info("Acquiring lock: " + name + "/" + id);
    }

    @Override
    public void acquire(long id) {
        LOGGER.info("Lock acquired: " + name + "/" + id);
    }

    @Override
    public void stop(long id) {
        LOGGER.info("Lock released: " + name + "/" + id);
    }

}
