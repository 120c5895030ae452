/*
 * Base for the QoS query node requests. It records the query interval from the incoming request
 * and an end time read from the clock at construction, rounded down to an interval boundary.
 */
package com.melritix.lanet.server.core.tech.nodedistro.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosQueryInterval;
import com.melritix.lanet.commons.remote.request.QosQueryRequest;

import java.util.List;

public abstract class NodeQosQueryRequest implements NodeQosDistributionRequest {

    protected final QosQueryInterval queryInterval;
    protected final Long endTime;

    public NodeQosQueryRequest(final QosQueryRequest request) {

        ValidationUtils.checkNull(request);

        this.queryInterval = request.getInterval();
        // The clock is read when the object is built, so two requests built in the same window get
        // the same end time.
        this.endTime = getNiceTime(System.currentTimeMillis());

    }

    public QosQueryInterval getQueryInterval() {
        return this.queryInterval;
    }

    public Long getEndTime() {
        return this.endTime;
    }

    // Rounds the time down to a fifteen-minute boundary
    private long getNiceTime(long time) {
        // Keeps only whole multiples of the interval. For example, with an interval of 10, a time
        // of 37 becomes 37 - 7 = 30.
        time = time - (time % QosQueryInterval.FIFTEEN_MINUTES.getQueryInterval());
        return time;
    }

    /**
     * Subclasses override this; the base class reports its serials as null.
     */
    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return null;
    }

}
