/*
 * Caches media-jitter-average events under the key produced by the media-jitter-average alert
 * processor. For an event with the same key, shouldReplace returns true only when the new jitter
 * average is strictly higher than the stored one.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.processors.MediaJitterAverageAlertProcessor;

public class MediaJitterAverageAlertingEventCache extends ReplacingAlertingEventCache<MediaJitterAverageEventGenerator.MediaJitterAverageEvent> {

    public MediaJitterAverageAlertingEventCache() {
        super(new MediaJitterAverageAlertProcessor().getEventKeyExtractor(),
            MediaJitterAverageAlertingEventCache::shouldReplace);
    }

    private static boolean shouldReplace(final MediaJitterAverageEventGenerator.MediaJitterAverageEvent existingEvent,
                                         final MediaJitterAverageEventGenerator.MediaJitterAverageEvent newEvent) {

        ValidationUtils.checkAllNull(existingEvent, newEvent);

        // Strictly greater: a stored 12.5 ms and an incoming 12.5 ms gives false, and 13.0 ms
        // against 12.5 ms gives true.
        return newEvent.getJitterAverageMs() > existingEvent.getJitterAverageMs();
    }
}
