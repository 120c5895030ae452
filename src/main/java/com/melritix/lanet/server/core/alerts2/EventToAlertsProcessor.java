package com.melritix.lanet.server.core.alerts2;

/**
 * Processes {@link AlertingEvent AlertingEvents} into one or more {@link AlertDto AlertDtos}.
 */
public interface EventToAlertsProcessor {
    /**
     * Processes an {@link AlertingEvent} into zero or more {@link AlertDto AlertsDtos} to be used in another
     * code path (like storage or websocket broadcast)
     *
     * @param alertingEvent the alert event to process
     */
    void process(final AlertingEvent<?> alertingEvent);
}
