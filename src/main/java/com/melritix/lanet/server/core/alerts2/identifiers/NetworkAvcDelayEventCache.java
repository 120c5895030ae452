/*
 * Caches network AVC delay events, using the event key extractor of NetworkAvcDelayAlertProcessor
 * and a replace rule based on delay time.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.NetworkAvcDelayRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.processors.NetworkAvcDelayAlertProcessor;

import static com.melritix.commons.util.ValidationUtils.checkAllNull;

/**
 * Cache that will only store events with the largest delay,
 * one per event key
 *
 */
public class NetworkAvcDelayEventCache extends ReplacingAlertingEventCache<NetworkAvcDelayRankedEventGenerator.NetworkAvcDelayEvent> {

    public NetworkAvcDelayEventCache() {
        super(new NetworkAvcDelayAlertProcessor().getEventKeyExtractor(), NetworkAvcDelayEventCache::shouldReplace);
    }

    private static boolean shouldReplace(NetworkAvcDelayRankedEventGenerator.NetworkAvcDelayEvent existingEvent,
                                         NetworkAvcDelayRankedEventGenerator.NetworkAvcDelayEvent newEvent) {

        checkAllNull(existingEvent, newEvent);
        // The comparison is strict, so a tie keeps the existing event. For example, with an
        // existing delay of 40, a new 40 returns false and a new 41 returns true.
        return newEvent.getDelayTime() > existingEvent.getDelayTime();
    }
}
