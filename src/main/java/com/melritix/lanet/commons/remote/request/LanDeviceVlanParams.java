/*
 * Parameters for a LAN job naming a list of device serials and a list of VLAN indexes, both
 * required to be non-null through checkNull.
 */
package com.melritix.lanet.commons.remote.request;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class LanDeviceVlanParams implements LanRequestParams {

    //
    // fields
    // --------------------------------------------------------------------------------------------

    private final List<DeviceSerial> deviceSerials;
    /**
     * Only the list reference is checked, so the list may hold any Short values.
     */
    private final List<Short> vlanIndexes;

    //
    // ctor
    // --------------------------------------------------------------------------------------------

    public LanDeviceVlanParams(List<DeviceSerial> deviceSerials, List<Short> vlanIndexes) {
        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(vlanIndexes);

        // Both lists are kept as passed rather than copied, so the getters return the caller's own
        // list objects.
        this.deviceSerials = deviceSerials;
        this.vlanIndexes = vlanIndexes;
    }

    //
    // getters
    // --------------------------------------------------------------------------------------------

    public List<DeviceSerial> getDeviceSerials() {
        return deviceSerials;
    }

    public List<Short> getVlanIndexes() {
        return vlanIndexes;
    }

}
