/*
 * An alerting-event cache built from an alert-key extractor and a replace decision. The decision
 * answers true only when the existing and new items are equal by equals.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;

public class DuplicateReplacingEventCache<T extends EventPayload> extends ReplacingAlertingEventCache<T> {

    public DuplicateReplacingEventCache(Extractor<AlertingEvent<T>, AlertKey> alertingEventAlertKeyExtractor) {
        super(alertingEventAlertKeyExtractor, DuplicateReplacingEventCache::shouldReplace);
    }

    private static <T> boolean shouldReplace(final T existingEvent, final T newEvent) {
        return existingEvent.equals(newEvent);
    }
}
