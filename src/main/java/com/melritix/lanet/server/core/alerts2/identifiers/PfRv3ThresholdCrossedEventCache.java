/*
 * Caches PfRv3ThresholdCrossedEvent instances keyed by the key extractor of a
 * PfRv3ThresholdCrossedAlertProcessor, with shouldReplace deciding when a cached entry is
 * replaced.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.processors.PfRv3ThresholdCrossedAlertProcessor;

public class PfRv3ThresholdCrossedEventCache extends ReplacingAlertingEventCache<PfRv3ThresholdCrossedEventGenerator.PfRv3ThresholdCrossedEvent> {

    public PfRv3ThresholdCrossedEventCache() {
        super(new PfRv3ThresholdCrossedAlertProcessor().getEventKeyExtractor(),
                PfRv3ThresholdCrossedEventCache::shouldReplace
        );
    }

    private static boolean shouldReplace(PfRv3ThresholdCrossedEventGenerator.PfRv3ThresholdCrossedEvent existingEvent, PfRv3ThresholdCrossedEventGenerator.PfRv3ThresholdCrossedEvent newEvent) {
        ValidationUtils.checkAllNull(existingEvent, newEvent);
        // Returns true only when the new event equals the existing one; any differing event
        // returns false.
        return existingEvent.equals(newEvent);
    }
}
