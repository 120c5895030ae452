/*
 * Brackets one lock use in three steps: start returns an id, and acquire and stop are passed that
 * id once the lock is taken and released. Each step notifies every registered lock probe and logs
 * probe exceptions instead of propagating them.
 */
package com.melritix.commons.monitor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LockMonitor extends AbstractMonitor<LockProbe> {

    private static final Logger LOGGER = LogManager.getLogger();

    public long start() {
        // 0 means no probes were registered at start; real ids begin at 1, so acquire and stop
        // skip 0.
        long id = 0;
        if (!probes.isEmpty()) {
            id = nextId.getAndIncrement();
            for (LockProbe probe : probes) {
                try {
                    probe.start(id);
                } catch (Exception e) {
                    LOGGER.error("exception in lock probe", e);
                }
            }
        }
        return id;
    }

    public void acquire(long id) {
        if (id != 0) {
            for (LockProbe probe : probes) {
                try {
                    probe.acquire(id);
                } catch (Exception e) {
                    LOGGER.error("exception in lock probe", e);
                }
            }
        }
    }

    public void stop(long id) {
        if (id != 0) {
            for (LockProbe probe : probes) {
                try {
                    probe.stop(id);
                } catch (Exception e) {
                    LOGGER.error("exception in lock probe", e);
                }
            }
        }
    }

}
