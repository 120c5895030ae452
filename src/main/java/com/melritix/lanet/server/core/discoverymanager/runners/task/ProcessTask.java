package com.melritix.lanet.server.core.discoverymanager.runners.task;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;

/**
 * Cancellable task working on a device model.
 */
public interface ProcessTask<T> extends Cancellable<T> {
    /**
     * Returns the model this task works on. UpdateDeviceTask returns the instance it was
     * constructed with.
     */
    DeviceModel getDeviceModel();
}
