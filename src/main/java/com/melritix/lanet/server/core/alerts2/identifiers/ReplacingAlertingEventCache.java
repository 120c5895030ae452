/*
 * Buffers alerting events by an AlertKey extracted from each event, keeping one event per key
 * until drained. When an event arrives for a key already held, a caller-supplied predicate
 * receives the old payload, then the new one, and decides whether the new event replaces the old.
 * drainTo copies the buffered events out in insertion order and empties the buffer.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiPredicate;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class ReplacingAlertingEventCache<T extends EventPayload> implements AlertingEventCache<T> {
    /**
     * LinkedHashMap keeps insertion order, which drainTo relies on when it copies events out.
     */
    private final Map<AlertKey, AlertingEvent<T>> bufferedEvents = new LinkedHashMap<>();

    private final Extractor<AlertingEvent<T>, AlertKey> keyExtractor;
    private final BiPredicate<T, T> shouldReplaceExistingPredicate;

    public ReplacingAlertingEventCache(final Extractor<AlertingEvent<T>, AlertKey> keyExtractor,
                                       final BiPredicate<T, T> shouldReplaceExistingPredicate) {
        ValidationUtils.checkNull(keyExtractor);
        ValidationUtils.checkNull(shouldReplaceExistingPredicate);
        this.keyExtractor = keyExtractor;
        this.shouldReplaceExistingPredicate = shouldReplaceExistingPredicate;
    }

    @Override
    public void offer(final AlertingEvent<T> event) {
        // Null events are dropped silently rather than stored.
        if(event == null) {
            return;
        }

        final AlertKey key = keyExtractor.extract(event);
        final AlertingEvent<T> existingEvent = bufferedEvents.get(key);
        if(existingEvent != null) {
            if(shouldReplaceExistingPredicate.test(existingEvent.getPayload(), event.getPayload())) {
                // Removing before putting moves the replacement to the end of the iteration order.
                // A plain put would keep the old entry's position.
                bufferedEvents.remove(key);
                bufferedEvents.put(key, event);
            }
        } else {
            bufferedEvents.put(key, event);
        }
    }

    @Override
    public void drainTo(final Collection<AlertingEvent<T>> collection) {
        if(collection != null) {
            collection.addAll(bufferedEvents.values());
        }
        // Clears even when the target is null, so draining to null discards the buffered events.
        bufferedEvents.clear();
    }
}
