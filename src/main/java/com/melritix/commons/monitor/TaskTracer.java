/*
 * Task probe that logs one info line when a task starts, naming the probe, the id and a shortened
 * text of the task data; stop logs nothing.
 */
package com.melritix.commons.monitor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaskTracer implements TaskProbe {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final int MAX_DESCRIPTION_LENGTH = 600;

    private final String name;

    public TaskTracer(String name) {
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
    public void start(long id, Object data) {
        LOGGER.info("Task: " + name + "/" + id + " [" + getDescription(data) + "]");
    }

    @Override
    public void stop(long id, Object data) {
    }

    /**
     * Null data yields null, which the log line prints as "null". Text longer than 600 characters
     * keeps the first 597 plus "...", so the result is exactly 600 characters.
     */
    private static String getDescription(Object data) {
        if (data == null) {
            return null;
        } else {
            String description = data.toString();
            if (description != null && description.length() > MAX_DESCRIPTION_LENGTH) {
                description = description.substring(0, MAX_DESCRIPTION_LENGTH - 3) + "...";
            }
            return description;
        }
    }

}
