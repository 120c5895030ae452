/*
 * Alert courier that writes the alert's latest event to the log, choosing the level from the
 * event's severity and prefixing each message with the name given at construction.
 */
package com.melritix.lanet.server.core.alerts2.couriers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingAlertCourier implements AlertCourier {

    private static final Logger LOGGER = LogManager.getLogger();

    private final String name;

    public LoggingAlertCourier(String name) {
        ValidationUtils.checkNull(name);
        this.name = name;
    }

    @Override
    public void deliver(AlertDto<?> data) {
        final AlertingEvent<?> event = data.getLatestEvent();

        // CRITICAL logs at error, WARNING at warn and INFO at info; any other severity is still
        // logged at error with an Unhandled severity prefix, so the event is not dropped.
        switch (event.getSeverity()) {
            case CRITICAL:
                LOGGER.error(createString(event));
                break;
            case WARNING:
                LOGGER.warn(createString(event));
                break;
            case INFO:
                LOGGER.info(createString(event));
                break;
            default:
                LOGGER.error("Unhandled severity: " + event.getSeverity() + " : " + createString(event));
                break;
        }
    }

    private String createString(AlertingEvent<?> data) {
        // The message body is the event's toString.
        return name + ": " + data;
    }

    @Override
    public AlertCourierType getAlertCourierType() {
        return AlertCourierType.LOGGING;
    }

    @Override
    public void shutdown() {
        // nothing to do
    }
}
