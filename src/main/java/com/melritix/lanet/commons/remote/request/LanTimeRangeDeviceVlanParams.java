/*
 * Adds an optional time range to the device and VLAN parameters; the parent constructor checks the
 * two lists, while the range itself may be null.
 */
package com.melritix.lanet.commons.remote.request;

import com.melritix.commons.lang.LongRange;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class LanTimeRangeDeviceVlanParams extends LanDeviceVlanParams {

    //
    // fields
    // --------------------------------------------------------------------------------------------

    private final LongRange timeRange;

    //
    // ctor
    // --------------------------------------------------------------------------------------------

    public LanTimeRangeDeviceVlanParams(LongRange timeRange, List<DeviceSerial> deviceSerials, List<Short> vlanIndexes) {
        super(deviceSerials, vlanIndexes);
        this.timeRange = timeRange;
    }

    //
    // getters
    // --------------------------------------------------------------------------------------------

    public boolean getLatest() {
        // True exactly when no range was given: constructing with a null range, serials and
        // indexes gives getLatest() true and getTimeRange() null.
        return timeRange == null;
    }

    public LongRange getTimeRange() {
        return timeRange;
    }

}
