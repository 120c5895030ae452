/*
 * Checks that after one of two initial subscriptions is removed, the event the other one already
 * added can be consumed and reports no more historical data.
 */
package com.melritix.lanet.server.analytics.snmp.bandwidth.actor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthEvent;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class MergedSubscriptionModelTest {

    @Test
    void removingAnInitialSubscriptionStillEndsTheHistory() {
        MergedSubscriptionModel model = new MergedSubscriptionModel(Arrays.asList(
                ImmutablePair.<Object, Runnable>makePair("first", null),
                ImmutablePair.<Object, Runnable>makePair("second", null)), 1000L);
        // Only "first" receives an event, at time 0, with an empty list and the history flag
        // false.
        model.addEvent("first", new SnmpBandwidthEvent(Collections.emptyList(), false), 0L);

        model.removeSubscription("second");
        // Consuming at time 0 returns a pair whose first element is the event.
        SnmpBandwidthEvent event = model.tryConsumeEvent(0L).getFirst();

        assertNotNull(event);
        assertFalse(event.isHasMoreHistoricalData());
    }
}
