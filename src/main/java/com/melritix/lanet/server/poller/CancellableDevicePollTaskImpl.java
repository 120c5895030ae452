/*
 * Pairs a Cancellable poll task with the DevicePollTaskId of the device it belongs to. cancel()
 * records cancellation in a volatile flag so other threads see it through isCanceled(). call()
 * delegates straight to the wrapped task without checking that flag, so callers such as the
 * scheduling wrappers check isCanceled() before running it.
 */
package com.melritix.lanet.server.poller;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.main.SDFLoggerUtil;

import org.apache.logging.log4j.Logger;

public final class CancellableDevicePollTaskImpl implements CancellableDevicePollTask {
    private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();

    private final DevicePollTaskId devicePollTaskId;
    private final Cancellable<Void> devicePollTask;

    private volatile boolean canceled = false;

    public CancellableDevicePollTaskImpl(DevicePollTaskId devicePollTaskId, Cancellable<Void> devicePollTask) {
        ValidationUtils.checkNull(devicePollTaskId);
        ValidationUtils.checkNull(devicePollTask);
        this.devicePollTaskId = devicePollTaskId;
        this.devicePollTask = devicePollTask;
    }

    @Override
    public DevicePollTaskId getDevicePollTaskId() {
        return devicePollTaskId;
    }

    @Override
    public void cancel() {
        // The flag is set before delegating, so isCanceled() already reports true even if the
        // wrapped cancel() throws.
        canceled = true;
        devicePollTask.cancel();
        // The message is built in a supplier, so it is only formatted when info logging is
        // enabled.
        POLLING_LOGGER.info(() -> String.format("The poll task for %s was canceled.", devicePollTaskId.getIdString()));
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public Void call() throws Exception {
        return devicePollTask.call();
    }
}
