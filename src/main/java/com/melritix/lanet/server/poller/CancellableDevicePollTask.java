package com.melritix.lanet.server.poller;

import com.melritix.commons.concurrent.Cancellable;

/**
 * Used for any kind of poll task that exists for a device and is associated with it and has a DevicePollTaskId.
 */
public interface CancellableDevicePollTask extends Cancellable<Void> {

    DevicePollTaskId getDevicePollTaskId();

    /**
     * Wrappers check this before running a poll and before scheduling the next one.
     */
    boolean isCanceled();
}
