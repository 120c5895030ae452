/*
 * Holds the mutable view state of one device: its serial, a paused flag, an optional query time
 * range, and per-interface states keyed by interface name. Interface states are created here with
 * this device's time service and serial, and getInterfaceState throws for an unknown name, so
 * callers check hasInterfaceState first. The copy constructor carries over the serial, paused flag
 * and range but starts with an empty interface map.
 */
package com.melritix.lanet.client.core.netflow.model.device;

import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceState;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.service.TimeService;

import java.util.HashMap;
import java.util.Map;

public class NFDeviceState {

    private final DeviceSerial serial;
    private final TimeService timeService;
    private boolean paused = false;
    /**
     * Null means no range is set; hasQueryTimeRange tests exactly that.
     */
    private LongRange queryTimeRange = null;
    private Map<String, NFInterfaceState> interfaceStateMap = new HashMap<>();

    public NFDeviceState(TimeService timeService, DeviceSerial serial) {
        ValidationUtils.checkNull(timeService);
        ValidationUtils.checkNull(serial);

        this.timeService = timeService;
        this.serial = serial;
    }

    public NFDeviceState(TimeService timeService, NFDeviceState state) {
        ValidationUtils.checkNull(timeService);
        ValidationUtils.checkNull(state);

        this.timeService = timeService;
        this.serial = state.getSerial();
        this.paused = state.isPaused();
        // The range object is shared with the source state, not duplicated, and the source's
        // interface states are not copied.
        this.queryTimeRange = state.getQueryTimeRange();
    }

    public void addInterfaceState(String interfaceName) {
        ValidationUtils.checkNull(interfaceName);

        // A duplicate name throws instead of replacing the existing state and losing its top-N
        // data.
        if (interfaceStateMap.containsKey(interfaceName))
            throw new IllegalArgumentException("Interface state already exists: " + interfaceName);

        NFInterfaceState interfaceState = new NFInterfaceState(timeService, serial, interfaceName);
        interfaceStateMap.put(interfaceName, interfaceState);
    }

    public void removeInterfaceState(String interfaceName) {
        ValidationUtils.checkNull(interfaceName);

        // Removing a name that isn't present does nothing.
        interfaceStateMap.remove(interfaceName);
    }

    public NFInterfaceState getInterfaceState(String interfaceName) {
        if (interfaceStateMap.containsKey(interfaceName))
            return interfaceStateMap.get(interfaceName);

        // Missing names throw rather than returning null.
        throw new IllegalArgumentException("The interface state doesn't exist: " + interfaceName);
    }

    public boolean hasInterfaceState(String interfaceName) {
        ValidationUtils.checkNull(interfaceName);

        return interfaceStateMap.containsKey(interfaceName);
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean isPaused) {
        this.paused = isPaused;
    }

    public boolean hasQueryTimeRange() {
        return queryTimeRange != null;
    }

    public LongRange getQueryTimeRange() {
        return queryTimeRange;
    }

    public void setQueryTimeRange(LongRange queryTimeRange) {
        this.queryTimeRange = queryTimeRange;
    }
}
