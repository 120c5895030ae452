/*
 * Wraps an existing AlertDto as an AlertingEvent so it can travel the event path. Only getPayload
 * works; every other interface method throws UnsupportedOperationException.
 * ServerEventToAlertDispatcher.handleEvent detects this type and sends the payload straight to its
 * consumer instead of counting or storing it.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.time.Instant;
import java.util.UUID;

public class WrappedAlertDtoAlertingEvent implements AlertingEvent<AlertDto<?>> {

    private final AlertDto<?> alertDto;

    public WrappedAlertDtoAlertingEvent(AlertDto<?> alertDto) {
        // A null alert is rejected here, up front.
        ValidationUtils.checkNull(alertDto);
        this.alertDto = alertDto;
    }

    @Override
    public AlertIdentifierType getType() {
        throw new UnsupportedOperationException("Wrapped alerts do not support getType().");
    }

    @Override
    public UUID getIdentifierId() {
        throw new UnsupportedOperationException("Wrapped alerts do not support getIdentifierId().");
    }

    @Override
    public DefaultAlertLabel getSeverity() {
        throw new UnsupportedOperationException("Wrapped alerts do not support getSeverity().");
    }

    @Override
    public AlertDto<?> getPayload() {
        return alertDto;
    }

    @Override
    public Instant getCreatedTime() {
        throw new UnsupportedOperationException("Wrapped alerts do not support getCreatedTime().");
    }
}
