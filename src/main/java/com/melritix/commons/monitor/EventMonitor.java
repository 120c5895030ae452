/*
 * Sends each recorded object to every registered event probe under a fresh id, logging any probe
 * exception so the remaining probes still run.
 */
package com.melritix.commons.monitor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventMonitor extends AbstractMonitor<EventProbe> {

    private static final Logger LOGGER = LogManager.getLogger();

    public void record(Object data) {
        if (!probes.isEmpty()) {
            // No id is used up when no probes are registered.
            long id = nextId.getAndIncrement();
            for (EventProbe probe : probes) {
                try {
                    probe.record(id, data);
                } catch (Exception e) {
                    LOGGER.error("exception in event probe", e);
                }
            }
        }
    }

}
