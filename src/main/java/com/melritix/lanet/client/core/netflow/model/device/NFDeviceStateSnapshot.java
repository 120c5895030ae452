/*
 * Read-only capture of a device state's serial, paused flag and query time range, taken at
 * construction by copying them into a new NFDeviceState with a local system time service. Later
 * pause changes on the source don't show here, though the range object itself is shared.
 */
package com.melritix.lanet.client.core.netflow.model.device;

import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.time.LocalSystemTimeServiceImpl;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import net.jcip.annotations.Immutable;

@Immutable
public class NFDeviceStateSnapshot {

    private final NFDeviceState state;

    public NFDeviceStateSnapshot(NFDeviceState state) {
        ValidationUtils.checkNull(state);

        this.state = new NFDeviceState(new LocalSystemTimeServiceImpl(), state);
    }

    public DeviceSerial getSerial() {
        return state.getSerial();
    }

    public boolean isPaused() {
        return state.isPaused();
    }
    
    public LongRange getQueryTimeRange() {
        return state.getQueryTimeRange();
    }

    public boolean hasQueryTimeRange() {
        return state.hasQueryTimeRange();
    }
}
