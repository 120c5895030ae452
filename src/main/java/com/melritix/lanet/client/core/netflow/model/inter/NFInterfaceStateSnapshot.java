/*
 * Read-only facade over one interface's NetFlow polling state. The constructor checks both
 * arguments for null and builds its own NFInterfaceState from the given one and the time service.
 * Every getter then forwards to that separate instance instead of the caller's.
 */
package com.melritix.lanet.client.core.netflow.model.inter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.remote.service.TimeService;

import net.jcip.annotations.Immutable;

@Immutable
public class NFInterfaceStateSnapshot {

    private final NFInterfaceState state;

    public NFInterfaceStateSnapshot(final TimeService timeService, final NFInterfaceState state) {
        ValidationUtils.checkNull(timeService);
        ValidationUtils.checkNull(state);
        // The field holds the newly constructed instance rather than the argument, so the argument
        // object itself is not retained by this snapshot.
        this.state = new NFInterfaceState(timeService, state);
    }

    public boolean isPollingPaused() {
        return state.isPollingPaused();
    }

    public DeviceSerial getSerial() {
        return state.getSerial();
    }

    public String getInterfaceName() {
        return state.getInterfaceName();
    }

    public NFTopNState getTopNState() {
        return state.getTopNState();
    }

    public long getPauseTime() {
        return state.getPauseTime();
    }

    public AggregatorBitRateAggregationType getCurrentAggregationType() {
        return state.getCurrentAggregationType();
    }

}
