/*
 * Immutable record of a change in a device's polling state: started, stopped or failed, with a
 * timestamp in milliseconds supplied by the caller. Instances come only from the three factories,
 * and each factory fixes the state. Only the error event carries an exception; the others hold
 * null.
 */
package com.melritix.lanet.server.core.qos.layer2;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import net.jcip.annotations.Immutable;

@Immutable
public final class DevicePollStateEvent {

    private final DeviceSerial deviceSerial;
    private final DevicePollState state;
    private final Exception errorException;

    private final long timestampMillis;

    private DevicePollStateEvent(DeviceSerial deviceSerial, DevicePollState state, Exception errorException, long timestampMillis) {
        // deviceSerial and state are passed to ValidationUtils.checkAllNull, and each factory also
        // checks its own arguments before calling this.
        ValidationUtils.checkAllNull(deviceSerial, state);
        this.deviceSerial = deviceSerial;
        this.state = state;
        this.errorException = errorException;
        this.timestampMillis = timestampMillis;
    }

    public static DevicePollStateEvent newStartPollEventInstance(DeviceSerial deviceSerial, long timestampMillis) {
        ValidationUtils.checkNull(deviceSerial);
        return new DevicePollStateEvent(deviceSerial, DevicePollState.STARTED_POLL, null, timestampMillis);
    }

    public static DevicePollStateEvent newStopPollEventInstance(DeviceSerial deviceSerial, long timestampMillis) {
        ValidationUtils.checkNull(deviceSerial);
        return new DevicePollStateEvent(deviceSerial, DevicePollState.STOPPED_POLL, null, timestampMillis);
    }

    /**
     * Passes the exception to validation together with the serial, while the start and stop
     * factories store null for it.
     */
    public static DevicePollStateEvent newErrorPollEventInstance(DeviceSerial deviceSerial, Exception errorException, long timestampMillis) {
        ValidationUtils.checkAllNull(deviceSerial, errorException);
        return new DevicePollStateEvent(deviceSerial, DevicePollState.ERROR_POLL, errorException, timestampMillis);
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public DevicePollState getState() {
        return state;
    }

    /**
     * Null unless the state is ERROR_POLL.
     */
    public Exception getErrorException() {
        return errorException;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    /**
     * Package-private, so code outside this package can call getState but cannot name this type.
     */
    enum DevicePollState {
        STARTED_POLL, STOPPED_POLL, ERROR_POLL;
    }
}
