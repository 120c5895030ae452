/*
 * Notifies every registered task probe when a task starts and stops, passing the same id and
 * caller data to both; probe exceptions are logged and do not stop the loop.
 */
package com.melritix.commons.monitor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaskMonitor extends AbstractMonitor<TaskProbe> {

    private static final Logger LOGGER = LogManager.getLogger();

    public long start(Object data) {
        // Returns 0 without taking an id; stop then skips all probes, even ones added in between.
        if (probes.isEmpty()) {
            return 0;
        }
        long id = nextId.getAndIncrement();
        for (TaskProbe probe : probes) {
            try {
                probe.start(id, data);
            } catch (Exception e) {
                LOGGER.error("exception in task probe", e);
            }
        }
        return id;
    }

    public void stop(long id, Object data) {
        if (id != 0) {
            for (TaskProbe probe : probes) {
                try {
                    probe.stop(id, data);
                } catch (Exception e) {
                    LOGGER.error("exception in task probe", e);
                }
            }
        }
    }

}
