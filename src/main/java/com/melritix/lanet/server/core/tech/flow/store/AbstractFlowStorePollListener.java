/*
 * Base for flow store poll listeners that fixes the device serial and insertion event type at
 * construction. Subclasses supply only the handling in flowStorePollEvent.
 */
package com.melritix.lanet.server.core.tech.flow.store;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

public abstract class AbstractFlowStorePollListener implements FlowStorePollListener {

    private DeviceSerial deviceSerial;
    private FlowStoreInsertionEvent.Type type;

    /**
     * Both arguments must be non-null, and ValidationUtils.checkNull rejects a null before any
     * field is set.
     */
    public AbstractFlowStorePollListener(DeviceSerial deviceSerial,
            FlowStoreInsertionEvent.Type type) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(type);

        this.deviceSerial = deviceSerial;
        this.type = type;
    }

    @Override
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    @Override
    public FlowStoreInsertionEvent.Type getType() {
        return type;
    }

    @Override
    public abstract void flowStorePollEvent(FlowStoreInsertionEvent event);
}
