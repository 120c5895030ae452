/*
 * Tracks the polling state of one interface on a device: a pause flag with the time it was set,
 * the selected aggregation type, and, per aggregation and direction pair, lists of top-N keys and
 * which of them are marked. Every top-N method builds an NFTopNStateKey from the aggregate and
 * direction and works on the NFTopNState under topNLock, returning copies so callers can't change
 * stored lists. The pause and aggregation fields take no lock. The copy constructor builds a new
 * NFTopNState from the source's.
 */
package com.melritix.lanet.client.core.netflow.model.inter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.remote.service.TimeService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class NFInterfaceState {

    private final DeviceSerial serial;
    private final String interfaceName;
    private boolean isPollingPaused = false;
    private NFTopNState topNState = new NFTopNState();
    /**
     * Zero while polling runs; otherwise the time at which polling was first paused.
     */
    private long pauseTime = 0;
    private AggregatorBitRateAggregationType aggregateType = AggregatorBitRateAggregationType.PORT;
    public static final int MINIMUM_TOP_N_COUNT = 10;
    private final TimeService timeService;
    /**
     * Guards topNState in the top-N methods below; getTopNState hands out the live object without
     * taking it.
     */
    private Object topNLock = new Object();
    private final Semaphore semaphore = new Semaphore(1);

    /**
     * Lets code in this package supply its own NFTopNState; the public constructor passes a new
     * one.
     */
    NFInterfaceState(TimeService timeService, DeviceSerial serial, String interfaceName, NFTopNState topNState) {
        ValidationUtils.checkNull(timeService);
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);

        this.timeService = timeService;
        this.serial = serial;
        this.interfaceName = interfaceName;
        this.topNState = topNState;
    }

    public NFInterfaceState(TimeService timeService, DeviceSerial serial, String interfaceName) {
        this(timeService, serial, interfaceName, new NFTopNState());
    }

    /**
     * Copy with a different time service; the top-N state is a new NFTopNState built from the
     * source's rather than shared.
     */
    public NFInterfaceState(TimeService timeService, NFInterfaceState state) {
        ValidationUtils.checkNull(timeService);
        ValidationUtils.checkNull(state);

        this.timeService = timeService;
        this.serial = state.getSerial();
        this.interfaceName = state.getInterfaceName();
        this.isPollingPaused = state.isPollingPaused();
        this.topNState = new NFTopNState(state.getTopNState());
        this.pauseTime = state.getPauseTime();
        this.aggregateType = state.getCurrentAggregationType();
    }

    public boolean isPollingPaused() {
        return isPollingPaused;
    }

    /**
     * Pausing an already paused interface keeps the first pause time: paused at 1000 and again at
     * 5000, pauseTime stays 1000. Unpausing resets it to 0.
     */
    public void setPollingPaused(boolean isPaused) {
        if (isPaused) {
            if (!isPollingPaused) {
                pauseTime = timeService.getCurrentTimeMillis();
            }
        } else {
            pauseTime = 0;
        }

        this.isPollingPaused = isPaused;
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public NFTopNState getTopNState() {
        return topNState;
    }

    @GuardedBy("topNLock")
    public List<String> getTopNKeys(AggregatorBitRateAggregationType aggregate, NFFlowInterface direction) {
        ValidationUtils.checkNull(aggregate);
        ValidationUtils.checkNull(direction);

        synchronized (topNLock) {
            NFTopNStateKey key = new NFTopNStateKey(aggregate, direction);

            // A copy is returned, or a new empty list when the pair has no entry, so callers never
            // get null or the stored list.
            if (topNState.hasTopN(key))
                return new ArrayList<>(topNState.getTopN(key));

            return new ArrayList<>();
        }
    }

    @GuardedBy("topNLock")
    public void addTopNKeys(AggregatorBitRateAggregationType aggregate, NFFlowInterface direction, List<String> topNKeys) {
        ValidationUtils.checkNull(aggregate);
        ValidationUtils.checkNull(direction);
        ValidationUtils.checkNull(topNKeys);

        synchronized (topNLock) {
            NFTopNStateKey key = new NFTopNStateKey(aggregate, direction);
            // This nested call re-enters topNLock, which works because Java monitors are
            // reentrant. The new keys are appended without removing duplicates: existing [a, b]
            // plus [b, c] stores [a, b, b, c].
            List<String> existingKeys = getTopNKeys(aggregate, direction);
            existingKeys.addAll(topNKeys);
            topNState.putTopN(key, existingKeys);
        }
    }

    @GuardedBy("topNLock")
    public boolean hasTopN(AggregatorBitRateAggregationType aggregate, NFFlowInterface direction) {
        ValidationUtils.checkNull(aggregate);
        ValidationUtils.checkNull(direction);

        synchronized (topNLock) {
            NFTopNStateKey key = new NFTopNStateKey(aggregate, direction);
            return topNState.hasTopN(key);
        }
    }

    @GuardedBy("topNLock")
    public void unMarkTopN(AggregatorBitRateAggregationType aggregate, NFFlowInterface direction, List<String> topNKeys) {
        ValidationUtils.checkNull(aggregate);
        ValidationUtils.checkNull(direction);
        ValidationUtils.checkNull(topNKeys);

        synchronized (topNLock) {
            NFTopNStateKey key = new NFTopNStateKey(aggregate, direction);
            // Passing a copy keeps later changes to the caller's list out of the stored marks.
            topNState.unMarkTopN(key, new ArrayList<>(topNKeys));
        }
    }

    @GuardedBy("topNLock")
    public void markTopN(AggregatorBitRateAggregationType aggregate, NFFlowInterface direction, List<String> topNKeys) {
        ValidationUtils.checkNull(aggregate);
        ValidationUtils.checkNull(direction);
        ValidationUtils.checkNull(topNKeys);

        synchronized (topNLock) {
            NFTopNStateKey key = new NFTopNStateKey(aggregate, direction);
            topNState.markTopN(key, new ArrayList<>(topNKeys));
        }
    }

    public long getPauseTime() {
        return pauseTime;
    }

    public void setAggregateType(AggregatorBitRateAggregationType aggregateType) {
        // Starts as PORT; null is rejected here.
        ValidationUtils.checkNull(aggregateType);

        this.aggregateType = aggregateType;
    }

    public AggregatorBitRateAggregationType getCurrentAggregationType() {
        return aggregateType;
    }

    @GuardedBy("topNLock")
    public List<String> getMarkedTopN(AggregatorBitRateAggregationType aggregate, NFFlowInterface direction) {
        synchronized (topNLock) {
            NFTopNStateKey key = new NFTopNStateKey(aggregate, direction);

            // Returns a copy of the marked keys, or an empty list when none are recorded.
            if (topNState.hasMarkedTopN(key))
                return new ArrayList<>(topNState.getMarkedTopN(key));

            return new ArrayList<>();
        }
    }

    /**
     * Walks the top-N keys in stored order and collects those not yet marked, stopping at 50: with
     * 80 keys whose first 10 are marked, keys 11 to 60 are returned.
     */
    @GuardedBy("topNLock")
    public List<String> getUnmarkedTopN(AggregatorBitRateAggregationType aggregate, NFFlowInterface direction) {
        synchronized (topNLock) {
            List<String> selectedKeys = new ArrayList<>();
            NFTopNStateKey key = new NFTopNStateKey(aggregate, direction);

            for (String topNKey : getTopNKeys(aggregate, direction)) {
                if (!topNState.isTopNMarked(key, topNKey)) {
                    selectedKeys.add(topNKey);
                }
                if (selectedKeys.size() == 50) {
                    break;
                }
            }
            return selectedKeys;
        }
    }

    @Override
    public String toString() {
        return "Serial=" + serial.getSerialString() + ", InterfaceName=" + interfaceName + ", isPollingPaused=" + isPollingPaused + ", AggregateType=" + aggregateType;
    }
}
