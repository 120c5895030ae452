/*
 * Caches media-jitter-max events under the key produced by the media-jitter-max alert processor.
 * For an event with the same key, shouldReplace returns true only when the new event's jitter max
 * is strictly higher than the stored one.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.processors.MediaJitterMaxAlertProcessor;

public class MediaJitterMaxAlertingEventCache extends ReplacingAlertingEventCache<MediaJitterMaxEventGenerator.MediaJitterMaxEvent> {

    public MediaJitterMaxAlertingEventCache() {
        super(new MediaJitterMaxAlertProcessor().getEventKeyExtractor(),
            MediaJitterMaxAlertingEventCache::shouldReplace);
    }

    private static boolean shouldReplace(final MediaJitterMaxEventGenerator.MediaJitterMaxEvent existingEvent,
                                         final MediaJitterMaxEventGenerator.MediaJitterMaxEvent newEvent) {

        ValidationUtils.checkAllNull(existingEvent, newEvent);

        // Strictly greater: equal maxima give false, so the stored event is the one that stays in
        // that case.
        return newEvent.getJitterMax() > existingEvent.getJitterMax();
    }
}
