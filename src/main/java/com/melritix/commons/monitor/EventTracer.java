/*
 * Writes one info log line for each recorded event, made of the tracer's fixed name, the event id
 * and a text form of the data that is capped in length.
 */
package com.melritix.commons.monitor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventTracer implements EventProbe {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final int MAX_DESCRIPTION_LENGTH = 600;

    private final String name;

    public EventTracer(String name) {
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
    public void record(long id, Object data) {
        // For name "orders", id 7 and data "x" this logs "Event: orders/7 [x]"; null data, or a
        // toString that returns null, shows as [null].
        LOGGER.info("Event: " + name + "/" + id + " [" + getDescription(data) + "]");
    }

    private static String getDescription(Object data) {
        if (data == null) {
            return null;
        } else {
            String description = data.toString();
            if (description != null && description.length() > MAX_DESCRIPTION_LENGTH) {
                // Long descriptions are cut to 600 characters, the last three being "...".
                description = description.substring(0, MAX_DESCRIPTION_LENGTH - 3) + "...";
            }
            return description;
        }
    }

}
