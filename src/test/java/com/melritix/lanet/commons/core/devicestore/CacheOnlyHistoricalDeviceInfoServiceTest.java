/*
 * Checks that CacheOnlyHistoricalDeviceInfoService passes a state-change event on to a listener
 * registered before the change, handing over the same event object it was given.
 */
package com.melritix.lanet.commons.core.devicestore;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CacheOnlyHistoricalDeviceInfoServiceTest {

    @Test
    void stateChangeReachesARegisteredListener() throws Exception {
        CacheOnlyHistoricalDeviceInfoService service = new CacheOnlyHistoricalDeviceInfoService();
        BlockingQueue<HistoricalDeviceInfoStateChangedEvent> received = new LinkedBlockingQueue<>();
        // The queue's add method is the listener, so the test can wait for delivery even if it
        // happens on another thread.
        service.addListener(received::add);
        // The result holds only nulls, which suffices because the assertion compares just the
        // event object.
        HistoricalDeviceInfoStateChangedEvent event =
                new HistoricalDeviceInfoStateChangedEvent(new HistoricalDeviceInfoStateChangeResult(null, null, null, null));

        service.stateChanged(event);

        // Polling with a timeout gives null if nothing arrives, so a missing delivery fails the
        // equality check rather than hanging.
        assertEquals(event, received.poll(5, TimeUnit.SECONDS));
    }
}
