/*
 * Contract for alert event generators. Listeners are registered and deregistered, and
 * acceptsSourceType tells whether a source type is handled. process consumes input of type T, and
 * listeners receive AlertingEvent values through handleIdentifiedAlert.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;

import java.util.UUID;

public interface EventGenerator<T, P extends EventPayload> {

    void register(final AlertingEventListener<P> listener);

    void deregister(final AlertingEventListener<P> listener);

    boolean acceptsSourceType(final AlertSourceType sourceType);

    AlertIdentifierType getIdentifierType();

    UUID getIdentifierId();

    void process(final T data);

    void shutdown();

    interface AlertingEventListener<P extends EventPayload> {

        void handleIdentifiedAlert(final AlertingEvent<P> event);
    }

}
