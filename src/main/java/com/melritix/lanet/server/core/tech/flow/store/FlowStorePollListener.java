package com.melritix.lanet.server.core.tech.flow.store;

import com.melritix.lanet.common.domain.device.DeviceSerial;

/**
 * A listener receives only events matching both its type and its device serial. Both getters
 * should return the same values for as long as it is registered.
 */
public interface FlowStorePollListener {

    DeviceSerial getDeviceSerial();

    FlowStoreInsertionEvent.Type getType();

    /**
     * Called for events of this listener's type whose serial matches this listener's device serial.
     *
     * @param event event details
     */
    void flowStorePollEvent(FlowStoreInsertionEvent event);
}
