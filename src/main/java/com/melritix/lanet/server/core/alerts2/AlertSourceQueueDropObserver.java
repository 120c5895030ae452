/*
 * Counts dropped alert-source input per AlertSourceType and reports the totals at most once per
 * 30-second window. observeDrop bumps that type's counter and then tries to claim the current
 * window. A compare-and-set on nextNotifyTime lets only one racing thread log the totals and
 * possibly send a durable warning advisory to all users. advisoryCounter caps advisories at three
 * consecutive windows until a quiet spell resets it. Counters exist for every enum constant from
 * construction on, so the map is only read afterwards and counts only grow.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class AlertSourceQueueDropObserver {
    /**
     * Number of windows in a row that may send an advisory; times the interval it also gives the
     * reset gap of 3 x 30 s = 90 s.
     */
    private static final int MAX_ADIVSORY_REPEATS = 3;
    private static final long DROP_LOG_INTERVAL_MILLIS = Duration.ofSeconds(30).toMillis();
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Epoch millis until which drops are only counted; starting at 0 makes the very first drop log
     * and send.
     */
    private final AtomicLong nextNotifyTime = new AtomicLong(0L);
    private final AtomicInteger advisoryCounter = new AtomicInteger(0);
    private final AdvisoryForwarder advisoryForwarder;
    /**
     * Holds an entry for each AlertSourceType, so get(type) in observeDrop finds a counter for any
     * non-null type.
     */
    private final ImmutableMap<AlertSourceType, AtomicLong> sourceToDropCounterMap;

    public AlertSourceQueueDropObserver(AdvisoryForwarder advisoryForwarder) {
        ValidationUtils.checkNull(advisoryForwarder);
        this.advisoryForwarder = advisoryForwarder;

        ImmutableMapBuilder<AlertSourceType, AtomicLong> mapBuilder = new ImmutableMapBuilder<>();
        for (AlertSourceType type : AlertSourceType.values()) {
            mapBuilder.put(type, new AtomicLong(0L));
        }
        this.sourceToDropCounterMap = mapBuilder.freeze();
    }

    /**
     * The count is incremented before the throttle check, so a logged message already includes
     * this drop.
     */
    public void observeDrop(AlertSourceType type) {
        ValidationUtils.checkNull(type);
        sourceToDropCounterMap.get(type).incrementAndGet();
        logAndSendAdvisory();
    }

    /**
     * Each counter is read separately, so under concurrent drops the snapshot need not reflect a
     * single instant across types.
     */
    public ImmutableMap<AlertSourceType, Long> getLatestTotalDropCounts() {
        ImmutableMapBuilder<AlertSourceType, Long> mapBuilder = new ImmutableMapBuilder<>();
        for (Map.Entry<AlertSourceType, AtomicLong> entry : sourceToDropCounterMap.entrySet()) {
            mapBuilder.put(entry.getKey(), entry.getValue().get());
        }
        return mapBuilder.freeze();
    }

    private String getLogMessage() {
        return "Total Drop Counts - " + getLatestTotalDropCounts().entrySet().stream().map(
                entry -> entry.getKey() + ": " + entry.getValue()
        ).collect(Collectors.joining(", "));
    }

    private void logAndSendAdvisory() {
        long currentTimeMillis = System.currentTimeMillis();
        long nextNotifyTime = this.nextNotifyTime.get();
        // Threads that read the same stale value race on compareAndSet and only the winner logs.
        // Example: next=0, drop at t=100000 sets next to 130000; a drop at 120000 is only counted;
        // one at 130001 logs again.
        if (currentTimeMillis > nextNotifyTime && this.nextNotifyTime.compareAndSet(nextNotifyTime, currentTimeMillis + DROP_LOG_INTERVAL_MILLIS)) {
            String friendlyMessage = "Alerting has had to ignore some input data due to heavy load";
            String countMessage = getLogMessage();
            LOGGER.error(friendlyMessage);
            // updateAndGet returns the value after the update, and that new value is compared
            // with 3. After a reset, the first three windows read 0, 1 and 2 and send; the
            // fourth reads 3 and only logs. A gap of more than 90 s (30 s x 3) after the previous
            // window end sets the counter to 0.
            LOGGER.error(countMessage);
            // the advisory counter starts over after a long enough quiet period
            if (advisoryCounter.updateAndGet(
                    counter -> (currentTimeMillis - nextNotifyTime) > (DROP_LOG_INTERVAL_MILLIS * MAX_ADIVSORY_REPEATS) ? 0 : counter + 1
            ) < MAX_ADIVSORY_REPEATS) {
                // send an advisory to all users.
                AdvisoryParams advisoryParams = AdvisoryParamsBuilder.create("Alerting source data drops", friendlyMessage)
                        .withPayload(countMessage)
                        .asDurable()
                        .asWarning()
                        .finish();
                // Sent only while the counter stays below three; later windows still log but stay
                // silent to users.
                advisoryForwarder.forwardAdvisory(advisoryParams, AdvisoryForwarder.Type.ALL_USERS);
            }
        }
    }
}
